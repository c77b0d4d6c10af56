package io.prover.common.util;

import android.animation.Animator;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the animators that are running so they can all be cancelled at once. An animator leaves
 * the list when it ends.
 */
public class AnimatorList {

    private final List<Animator> animators = new ArrayList<>();

    private final Animator.AnimatorListener removeOnEnd = new SimpleAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeListener(this);
            animators.remove(animation);
        }
    };

    public void add(Animator animator) {
        animators.add(animator);
        animator.addListener(removeOnEnd);
    }

    public void cancelAllAnimations() {
        // cancel() ends each animator, which removes it from the list, so work on a copy.
        for (Animator animator : new ArrayList<>(animators)) {
            animator.cancel();
        }
        animators.clear();
    }
}
