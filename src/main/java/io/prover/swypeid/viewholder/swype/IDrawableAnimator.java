/*
 * Shared part of the animators: the drawable to draw and a failure animation.
 */
package io.prover.swypeid.viewholder.swype;

import android.animation.Animator;
import android.graphics.drawable.Drawable;

public interface IDrawableAnimator {
    Drawable getDrawable();

    Animator failAnimator();
}
