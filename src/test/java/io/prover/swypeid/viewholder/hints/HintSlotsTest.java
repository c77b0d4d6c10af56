package io.prover.swypeid.viewholder.hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How hints share the screen's slots (1 bottom, 2 center, 4 top). */
@RunWith(RobolectricTestRunner.class)
public class HintSlotsTest {

    @Test
    public void aCenterTopHintMovingUpFreesTheCenterForAWaitingHint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout root = new ConstraintLayout(activity);
        activity.setContentView(root);
        HintsViewHolder hints = new HintsViewHolder(root);

        hints.addHint(Hints.DoSwypeStep.object());
        hints.addHint(Hints.SwypeCodeFailed.object());
        // the center is taken: the second hint waits
        assertSame(Hints.DoSwypeStep, hints.getHint(2).hint);
        assertEquals(true, hints.containsHint(Hints.SwypeCodeFailed));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertSame(Hints.SwypeCodeFailed, hints.getHint(2).hint);
        assertSame(Hints.DoSwypeStep, hints.getHint(4).hint);
        assertEquals(false, hints.containsHint(Hints.SwypeCodeFailed));
    }
}
