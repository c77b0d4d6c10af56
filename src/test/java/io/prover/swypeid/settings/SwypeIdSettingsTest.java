/*
 * Checks that the settings page for camera "0" stores its switches and its resolution choice where
 * a separately built PreferencesModel finds them after reloadPreferences. The test attaches the
 * page's fragment to a bare activity and reads the defaults through the model. It then flips both
 * switches, picks another spinner entry and idles the main looper. Finally it reloads the model
 * and reads the values again.
 */
package io.prover.swypeid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import io.prover.cameralib.camera2.Size;
import io.prover.host.CameraStandIn;
import io.prover.swypeid.R;
import io.prover.swypeid.model.PreferencesModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings page writes what the main screen's PreferencesModel reads: modes and sizes per camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwypeIdSettingsTest {

    @Test
    public void trajectoryProtectionAndResolutionPerCamera() {
        CameraStandIn.install();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SwypeIdSettingsPage("0").makeFragment()).commitNow();
        PreferencesModel main = new PreferencesModel(activity);
        // Values are read only through reloadPreferences, so the model is reloaded here for the
        // defaults and again after the controls change.
        main.reloadPreferences();
        assertEquals(1, main.getVisualHintMode());

        activity.findViewById(R.id.showTrajectorySwitch).performClick();
        activity.findViewById(R.id.protectionLevelSwitch).performClick();
        Spinner resolution = activity.findViewById(R.id.resolutionSpinner);
        assertEquals("1920x1080", resolution.getSelectedItem().toString());
        resolution.setSelection(1);
        // The spinner's selection listener can be delivered through the main looper, so it is
        // idled before reloading; otherwise the page may not have stored the new size yet.
        shadowOf(Looper.getMainLooper()).idle();

        main.reloadPreferences();
        assertEquals(0, main.getVisualHintMode());
        assertFalse(main.isProtectionLevelHigh());
        // Entry 1 of the list is 1280x720, and it is stored for camera "0" only, so camera "1"
        // still has no preferred size.
        assertEquals(new Size(1280, 720), main.getPreferredSize("0"));
        assertNull(main.getPreferredSize("1"));
    }
}
