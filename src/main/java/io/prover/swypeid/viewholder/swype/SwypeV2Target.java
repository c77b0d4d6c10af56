/*
 * Target mark that plays one of three animated vector drawables. Each call resets alpha to opaque
 * and clears the tint, swaps in the drawable and restarts it from the beginning. Appear and fill
 * use the holder's shared drawables, while disappear uses this target's own copy.
 */
package io.prover.swypeid.viewholder.swype;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public class SwypeV2Target extends DrawableAnimator implements ISwypeTargetAnimator {
    private final SwypeV2DrawableHolder drawables;
    protected final AnimatedVectorDrawableCompat targetDisappearDr;

    public SwypeV2Target(SwypeV2DrawableHolder holder) {
        this.drawables = holder;
        // Each target gets its own copy, so several targets do not share one playback state.
        this.targetDisappearDr = holder.getTargetDisappearDr();
        this.setDrawable(this.targetDisappearDr);
    }

    @Override
    public Drawable animateAppear() {
        // reset works on the previous drawable; setDrawable then carries the alpha of 255 and the
        // cleared tint over to the new one.
        this.reset(true);
        this.setDrawable(drawables.targetAppearDr);
        drawables.targetAppearDr.stop();
        drawables.targetAppearDr.start();

        return this.drawable;
    }

    @Override
    public Drawable animateDisappear() {
        this.reset(true);
        this.setDrawable(this.targetDisappearDr);
        this.targetDisappearDr.stop();
        this.targetDisappearDr.start();

        return this.drawable;
    }

    @Override
    public Drawable animateFillDisappear() {
        this.reset(true);
        this.setDrawable(drawables.targetFillDr);
        drawables.targetFillDr.stop();
        drawables.targetFillDr.start();

        return this.drawable;
    }
}
