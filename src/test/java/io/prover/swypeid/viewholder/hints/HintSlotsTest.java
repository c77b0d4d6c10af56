/*
 * Robolectric tests of HintsViewHolder on a bare ConstraintLayout. One test adds two hints that
 * both want the center slot and advances the main looper's clock, checking that the waiting hint
 * takes the center once the first hint moves to the top. The other runs under native graphics and
 * checks that a bottom hint is a TextView showing its string, with padding on three sides.
 */
package io.prover.swypeid.viewholder.hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

        // Advancing the paused main looper by 2.5 s lets the posted work that moves DoSwypeStep to
        // slot 4 run; without it, both hints would stay where the earlier asserts found them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertSame(Hints.SwypeCodeFailed, hints.getHint(2).hint);
        assertSame(Hints.DoSwypeStep, hints.getHint(4).hint);
        // containsHint was true while SwypeCodeFailed waited and is false now that it sits in slot
        // 2, so here it reports only the hint that is waiting.
        assertEquals(false, hints.containsHint(Hints.SwypeCodeFailed));
    }

    /** Under native graphics, where the pill's nine-patch gives its padding. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBottomHintsTextStaysInsideItsPill() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout root = new ConstraintLayout(activity);
        activity.setContentView(root);
        new HintsViewHolder(root).addHint(Hints.VideoNotConfirmed.object());
        // Running the looper's pending work first ensures the hint view is in root before its
        // child is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The child at index 0 is cast to TextView below, so the hint's view is itself the text
        // view.
        View hint = root.getChildAt(0);
        assertEquals(activity.getString(R.string.hint_videoNotConfirmed), ((TextView) hint).getText().toString());
        // Positive left, top and bottom padding shows that the pill background's padding reached
        // the view, keeping the text inside it.
        assertTrue(hint.getPaddingLeft() > 0 && hint.getPaddingTop() > 0 && hint.getPaddingBottom() > 0);
    }
}
