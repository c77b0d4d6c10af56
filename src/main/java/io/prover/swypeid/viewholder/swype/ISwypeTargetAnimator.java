/*
 * Target mark contract with appear, disappear and fill-then-disappear animations, each returning
 * the drawable to show.
 */
package io.prover.swypeid.viewholder.swype;

import android.graphics.drawable.Drawable;

public interface ISwypeTargetAnimator extends IDrawableAnimator {
    Drawable animateAppear();
    Drawable animateDisappear();
    Drawable animateFillDisappear();
}
