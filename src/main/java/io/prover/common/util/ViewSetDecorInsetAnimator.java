package io.prover.common.util;

import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps several views under one root clear of the system bars: each added view moves by its part
 * (factor) of the inset on its gravity's side whenever the root receives window insets. This takes
 * over the root's OnApplyWindowInsetsListener and passes the insets on unchanged.
 */
public class ViewSetDecorInsetAnimator {

    private final View root;
    private final List<ViewDecorInsetAnimator> animators = new ArrayList<>();
    private WindowInsets insets;

    public ViewSetDecorInsetAnimator(View root) {
        this.root = root;
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            this.insets = insets;
            for (ViewDecorInsetAnimator animator : animators) {
                animator.apply(insets);
            }
            return v.onApplyWindowInsets(insets);
        });
    }

    /**
     * A null view (a layout without it) is skipped.
     */
    public void addView(View view, int gravity, float factor) {
        if (view == null) {
            return;
        }
        ViewDecorInsetAnimator animator = new ViewDecorInsetAnimator(view, gravity, factor);
        animators.add(animator);
        if (insets != null) {
            animator.apply(insets);
        }
    }

    public void addView(@IdRes int viewId, int gravity, float factor) {
        addView(root.findViewById(viewId), gravity, factor);
    }

    /**
     * Asks for the insets to be dispatched again, e.g. after the root was attached to a window.
     */
    public void requestUpdate() {
        root.requestApplyInsets();
    }
}
