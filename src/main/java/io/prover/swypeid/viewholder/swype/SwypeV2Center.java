/*
 * Center mark that switches between a static drawable faded in by alpha and the holder's shared
 * animated disappear drawable.
 */
package io.prover.swypeid.viewholder.swype;

import android.animation.Animator;
import android.graphics.drawable.Drawable;

public class SwypeV2Center extends DrawableAnimator implements ICenterAnimator  {
    private final SwypeV2DrawableHolder drawables;

    public SwypeV2Center(SwypeV2DrawableHolder holder) {
        this.drawables = holder;
        this.setDrawable(drawables.centerDrawable);
    }

    @Override
    public Animator appearAnimator() {
        // Restores the static drawable, because animateDisappear swaps in the animated one.
        this.setDrawable(drawables.centerDrawable);
        this.reset(false);
        return this.alphaAnimator(400, 0, true);
    }

    @Override
    public Drawable animateDisappear() {
        this.setDrawable(drawables.centerDisappearDr);
        // Stopping before starting makes the animation replay from its beginning.
        drawables.centerDisappearDr.stop();
        drawables.centerDisappearDr.start();

        return this.drawable;
    }
}
