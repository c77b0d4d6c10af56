/*
 * Fades one view in or out, skipping the request when its alpha is already at the goal and
 * otherwise starting a new fade from the running one.
 */
package io.prover.swypeid.view;

import android.view.View;

import io.prover.common.util.AlphaAnimateViews;

public class AplhaControlsHolder {
    private final View view;
    AlphaAnimateViews animation;

    public AplhaControlsHolder(View view) {
        this.view = view;
    }

    public void setVisibile(boolean visible) {
        float curVal;
        // Before any fade has run, visibility stands in for the current alpha.
        if (animation == null) {
            curVal = view.getVisibility() == View.VISIBLE ? 1f : 0f;
        } else {
            curVal = animation.getAlpha();
        }

        if (visible && curVal == 1f) return;
        if (!visible && curVal == 0f) return;
        animation = new AlphaAnimateViews(animation, visible, new View[]{view}).start();
    }
}
