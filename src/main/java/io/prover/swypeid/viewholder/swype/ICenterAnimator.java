/*
 * Center mark contract: an Animator for appearing and a disappear call that returns the drawable
 * to draw.
 */
package io.prover.swypeid.viewholder.swype;

import android.animation.Animator;
import android.graphics.drawable.Drawable;

public interface ICenterAnimator extends IDrawableAnimator {
    Animator appearAnimator();
    Drawable animateDisappear();
}
