/*
 * Checks that CrashlyticsErrorReporter keeps log lines and reported errors, and that share() sends
 * them as plain text through a chooser. Log entries with the same message and the same parameters
 * appear once, with a repeat count. Entries with different parameters stay on separate lines.
 */
package io.prover.common.v1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashlyticsErrorReporterTest {

    @Test
    public void repeatedLogsAreCountedAndSharedWithTheErrors() {
        Application app = RuntimeEnvironment.getApplication();
        CrashlyticsErrorReporter reporter = new CrashlyticsErrorReporter();
        reporter.log("camera opened");
        reporter.log("frame dropped", Collections.singletonMap("fps", "12"));
        // Same message and same map as the line before, so the text shows it once with "(x2)".
        reporter.log("frame dropped", Collections.singletonMap("fps", "12"));
        // Same message with a different parameter value stays a separate line without a count.
        reporter.log("frame dropped", Collections.singletonMap("fps", "30"));
        reporter.reportError(new IllegalStateException("recorder failed"), null, 10);

        reporter.share(app, "total");
        // Robolectric records started activities instead of launching them, so the chooser intent
        // can be inspected here.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("IllegalStateException: recorder failed"));
        assertTrue(text, text.contains("camera opened\n"));
        assertTrue(text, text.contains("frame dropped {fps=12} (x2)\n"));
        assertTrue(text, text.contains("frame dropped {fps=30}\n"));
    }
}
