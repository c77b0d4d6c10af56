package io.prover.common.util;

import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps a view clear of the system bars that the window draws over: a view placed at the bottom
 * moves up by the bottom inset, one at the top moves down by the top inset, and the same for left
 * and right (start and end follow the layout direction). The move is animated, added to the view's
 * other shifts through ViewShifter, and goes back to 0 while the system UI is hidden.
 */
public class ViewDecorInsetAnimator {

    private static final int SHIFT_KEY = 1;
    private static final int DURATION_MS = 250;

    private final View view;
    private final IViewShifter shifter;
    private final float factor;
    private int gravity;
    private WindowInsets insets;
    private boolean uiVisible = true;
    private int shiftX;
    private int shiftY;
    private ValueAnimator animator;

    public ViewDecorInsetAnimator(View view) {
        this(view, Gravity.NO_GRAVITY, 1f);
    }

    /**
     * factor is the part of the inset that the view moves by.
     */
    ViewDecorInsetAnimator(View view, int gravity, float factor) {
        this.view = view;
        this.gravity = gravity;
        this.factor = factor;
        shifter = ViewShifter.viewShifterFor(view);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        update();
    }

    /**
     * New insets mean the system UI is shown again.
     */
    public void apply(WindowInsets insets) {
        this.insets = insets;
        uiVisible = true;
        update();
    }

    public void updateForUiVisibility(boolean isVisible) {
        uiVisible = isVisible;
        update();
    }

    /**
     * Drops the shift at once and forgets the insets.
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        insets = null;
        setShift(0, 0);
    }

    private void update() {
        int targetX = 0;
        int targetY = 0;
        if (insets != null && uiVisible) {
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.TOP) {
                targetY = (int) (insets.getSystemWindowInsetTop() * factor);
            } else if (vertical == Gravity.BOTTOM) {
                targetY = -(int) (insets.getSystemWindowInsetBottom() * factor);
            }
            int horizontal = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.LEFT) {
                targetX = (int) (insets.getSystemWindowInsetLeft() * factor);
            } else if (horizontal == Gravity.RIGHT) {
                targetX = -(int) (insets.getSystemWindowInsetRight() * factor);
            }
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (targetX == shiftX && targetY == shiftY) {
            return;
        }
        if (!view.isLaidOut()) {
            setShift(targetX, targetY);
            return;
        }
        final int fromX = shiftX;
        final int fromY = shiftY;
        final int toX = targetX;
        final int toY = targetY;
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_MS);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            setShift(Math.round(fromX + (toX - fromX) * f), Math.round(fromY + (toY - fromY) * f));
        });
        animator.start();
    }

    private void setShift(int x, int y) {
        shiftX = x;
        shiftY = y;
        shifter.setViewShift(SHIFT_KEY, x, y);
    }
}
