/*
 * Registers the game screen's bottom controls with a ViewSetDecorInsetAnimator on the content
 * root. Each is anchored to the bottom with a factor of 1.0, except the camera controls container,
 * which uses 0.5.
 */
package io.prover.swypeid.game.holder;

import android.view.Gravity;
import android.view.ViewGroup;

import io.prover.common.util.ViewSetDecorInsetAnimator;
import io.prover.swypeid.R;

public class GameControlsAllocator {
    private final ViewGroup root;

    public GameControlsAllocator(ViewGroup contentRoot) {
        root = contentRoot;
        // Setting this listener replaces the root's own inset handling; it hands the insets back
        // untouched.
        root.setOnApplyWindowInsetsListener((v, insets)-> {
            return insets;
        });

        ViewSetDecorInsetAnimator insetAnimator = new ViewSetDecorInsetAnimator(root);
        insetAnimator.addView(root.findViewById(R.id.prevGameResultsContainer), Gravity.BOTTOM, 1.0f);
        insetAnimator.addView(root.findViewById(R.id.prevGameResultsContainer), Gravity.BOTTOM, 1.0f);
        insetAnimator.addView(root.findViewById(R.id.gameTypePagerIndicator), Gravity.BOTTOM, 1.0f);
        insetAnimator.addView(root.findViewById(R.id.cameraControlsContainer), Gravity.BOTTOM, 0.5f);
        insetAnimator.addView(root.findViewById(R.id.template_pager), Gravity.BOTTOM, 1.0f);
        insetAnimator.addView(root.findViewById(R.id.indicator), Gravity.BOTTOM, 1.0f);
    }

}
