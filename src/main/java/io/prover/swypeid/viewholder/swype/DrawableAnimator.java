/*
 * Drives the alpha and tint of one Drawable through ValueAnimators, keeping the current alpha and
 * tint in fields. A drawable swapped in by setDrawable takes these values over, and new fades
 * start from the stored alpha. Each animator method cancels the previously tracked animator before
 * storing its own. A drawable must be set before reset or any animator method, since they use it
 * directly.
 */
package io.prover.swypeid.viewholder.swype;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableAnimator {
    protected Animator animator;
    protected Drawable drawable;
    private int alpha = 255;
    private int tintColor;
    /**
     * Added only to alpha animators that fade out.
     */
    private Animator.AnimatorListener hideAnimationListener = null;

    public DrawableAnimator() {
    }

    public void reset(boolean appearDisplay) {
        if (animator != null) animator.cancel();
        // reset(true) leaves the drawable fully opaque, and reset(false) leaves it fully
        // transparent, with no tint.
        alpha = appearDisplay ? 255 : 0;
        tintColor = Color.TRANSPARENT;
        drawable.setAlpha(alpha);
        drawable.setTintList(null);
    }

    public Animator alphaAnimator(int durationMs, int delayMs, boolean appear) {
        if (animator != null) animator.cancel();
        drawable.setAlpha(alpha);
        // Starts from the stored alpha so an interrupted fade carries on; for example, alpha 128
        // with appear animates 128 to 255.
        final ValueAnimator animator = ValueAnimator.ofInt(alpha, appear ? 255 : 0);
        animator.setDuration(durationMs);
        animator.setStartDelay(delayMs);
        animator.addUpdateListener(this::onAlphaAnimation);

        if (!appear && hideAnimationListener != null) {
            animator.addListener(hideAnimationListener);
        }

        // Returned without being started; the caller must start it.
        this.animator = animator;

        return animator;
    }

    public Animator failAnimator() {
        if (animator != null) animator.cancel();

        // Tint goes from transparent red to opaque red over 400 ms, while alpha fades to 0 over
        // 500 ms after a 600 ms delay, so the drawable turns red and is gone at 1100 ms.
        final ValueAnimator animateTint = ValueAnimator.ofArgb(0x00FF0000, 0xFFFF0000);
        animateTint.setDuration(400);
        animateTint.addUpdateListener(this::onAnimateTint);

        final ValueAnimator animateAlpha = ValueAnimator.ofInt(alpha, 0);
        animateAlpha.setDuration(500).setStartDelay(600);
        animateAlpha.addUpdateListener(this::onAlphaAnimation);

        final AnimatorSet finalAnimator = new AnimatorSet();
        finalAnimator.playTogether(animateTint, animateAlpha);
        this.animator = finalAnimator;

        return finalAnimator;
    }

    protected void onAlphaAnimation(ValueAnimator valueAnimator) {
        this.alpha = (int) valueAnimator.getAnimatedValue();
        drawable.setAlpha(this.alpha);
    }

    protected void onAnimateTint(ValueAnimator valueAnimator) {
        this.tintColor = (int) valueAnimator.getAnimatedValue();
        // A tint whose alpha byte is 0 clears the tint list instead of applying an invisible tint.
        if ((this.tintColor & 0xFF000000) == 0) {
            this.drawable.setTintList(null);
        } else {
            this.drawable.setTint(this.tintColor);
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        // SRC_ATOP paints the tint only over the drawable's own pixels.
        drawable.setTintMode(PorterDuff.Mode.SRC_ATOP);
        this.drawable = drawable;
        this.drawable.setAlpha(this.alpha);
        if ((this.tintColor & 0xFF000000) != 0) {
            this.drawable.setTint(this.tintColor);
        } else {
            this.drawable.setTintList(null);
        }
    }
}
