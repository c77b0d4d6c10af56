/*
 * Builds unstarted entry animators for a view: one grows it from zero scale to full size with
 * overshoot, and one fades its alpha from 0 to 1. The caller must start the returned Animator.
 */
package io.prover.swypeid.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class Animations {

    public static Animator scaleAppear(long duration, long startDelay, float overshoot, View target) {

        // Visibility and zero scale apply at once, so the view stays hidden through any start
        // delay.
        target.setVisibility(View.VISIBLE);
        target.setScaleX(0f);
        target.setScaleY(0f);

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        target.setVisibility(View.VISIBLE);
        anim.setDuration(duration);
        anim.setStartDelay(startDelay);
        // A larger overshoot makes the scale pass further beyond 1 before it settles back.
        anim.setInterpolator(new OvershootInterpolator(overshoot));
        anim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            target.setScaleX(value);
            target.setScaleY(value);
        });

        return anim;
    }

    public static Animator fadeAppear(long duration, long startDelay, View target) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
        alphaAnim.setDuration(duration).setStartDelay(startDelay);
        return alphaAnim;
    }
}
