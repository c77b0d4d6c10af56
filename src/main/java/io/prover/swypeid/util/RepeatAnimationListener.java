package io.prover.swypeid.util;

import android.animation.Animator;

import io.prover.common.util.SimpleAnimatorListener;

/**
 * Starts the animation again each time it ends, until it is cancelled (an AnimatorSet has no
 * repeat count of its own).
 */
public class RepeatAnimationListener extends SimpleAnimatorListener {
    private boolean cancelled;

    @Override
    public void onAnimationStart(Animator animation) {
        cancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            animation.start();
        }
    }
}
