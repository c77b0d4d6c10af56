/*
 * Fades in one arrow of a sequence, using its own mutated copy of the shared arrow drawable so its
 * alpha changes do not affect other arrows.
 */
package io.prover.swypeid.viewholder.swype;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class SwypeV2Arrow extends DrawableAnimator implements IDrawableAnimator {
    private final int number;

    public SwypeV2Arrow(SwypeV2DrawableHolder holder, int arrowIndex) {
        this.setDrawable(holder.arrowV1Dr.getConstantState().newDrawable().mutate());
        number = arrowIndex;
    }

    public Animator animatorAppear(int durationMs) {
        reset(false);
        if (animator != null) animator.cancel();

        drawable.setAlpha(0);
        // Arrows are staggered by index through a start delay of number × duration. Arrow 3 ends
        // fully opaque, and the others peak at 255 and then settle at 64 + 64 × number; for
        // example, arrow 0 settles at 64 and arrow 2 at 192.
        final ValueAnimator animator =
                number == 3
                    ? ValueAnimator.ofInt(0, 255)
                    : ValueAnimator.ofInt(0, 255, 64 + number * 64);
        animator.setDuration(durationMs);
        animator.setStartDelay(number * durationMs);
        animator.addUpdateListener(this::onAlphaAnimation);
        // Unlike alphaAnimator, this animator is already started when returned.
        animator.start();
        this.animator = animator;

        return animator;
    }

    public Animator animatorDisappear() {
        return alphaAnimator(500, 0, false);
    }
}
