/*
 * Places a view inside a ConstraintLayout from a Gravity value, either against the parent or next
 * to or centred on other views, and sets its margins and padding in dp; each builder method
 * returns this so calls chain. allocate clears every edge constraint and rebuilds one horizontal
 * and one vertical rule from the gravity bits. An optional ViewDecorInsetAnimator is kept on the
 * chosen gravity and receives inset and UI visibility updates, and its calls are skipped while it
 * is off. The view's layout params must be ConstraintLayout.LayoutParams, or the casts here fail.
 */
package io.prover.swypeid.view;

import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.util.ViewDecorInsetAnimator;

public class ConstraintLayoutViewAllocator<T extends View> {
    public final T view;
    private ViewDecorInsetAnimator decorInsetAnimator;
    /**
     * Last gravity given to allocate, read by other allocators' centre methods.
     */
    private int gravity;

    public ConstraintLayoutViewAllocator(T view) {
        this.view = view;
    }

    /**
     * Adds one constraint for a single gravity. With no alignTo it pins the matching edge to the
     * parent; with alignTo it puts the view just outside that edge of alignTo, so START places the
     * view's start at alignTo's end. The centre cases tie both opposite edges to the same target,
     * centring the view on it, and any other value adds nothing.
     */
    private static void setGravity(ConstraintLayout.LayoutParams lp, int relativeGravity, View alignTo) {
        switch (relativeGravity) {
            case Gravity.START:
                if (alignTo == null) {
                    lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.startToEnd = alignTo.getId();
                }
                break;
            case Gravity.END:
                if (alignTo == null) {
                    lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.endToStart = alignTo.getId();
                }
                break;
            case Gravity.LEFT:
                if (alignTo == null) {
                    lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.leftToRight = alignTo.getId();
                }
                break;
            case Gravity.RIGHT:
                if (alignTo == null) {
                    lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.rightToLeft = alignTo.getId();
                }
                break;
            case Gravity.CENTER_VERTICAL:
                lp.topToTop = lp.bottomToBottom = alignTo == null ? ConstraintLayout.LayoutParams.PARENT_ID
                        : alignTo.getId();
                break;
            case Gravity.TOP:
                if (alignTo == null) {
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.topToBottom = alignTo.getId();
                }
                break;
            case Gravity.BOTTOM:
                if (alignTo == null) {
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.bottomToTop = alignTo.getId();
                }
                break;
            case Gravity.CENTER_HORIZONTAL:
                lp.startToStart = lp.endToEnd = alignTo == null ? ConstraintLayout.LayoutParams.PARENT_ID
                        : alignTo.getId();
                break;
        }
    }

    /**
     * Creates the animator on the first true, and resets and drops it on false; repeated calls
     * with the same value change nothing. A new animator gets no gravity until the next allocate
     * or setInsetAnimatorGravity, so enable it before allocating.
     */
    public void setHasInsetAnimation(boolean hasInsetAnimation) {

        if (hasInsetAnimation && decorInsetAnimator == null) {
            decorInsetAnimator = new ViewDecorInsetAnimator(view);
        } else if (decorInsetAnimator != null && !hasInsetAnimation) {
            decorInsetAnimator.reset();
            decorInsetAnimator = null;
        }
    }

    public ConstraintLayoutViewAllocator<T> allocate(int gravity) {
        return allocate(gravity, (View) null, null);
    }

    public ConstraintLayoutViewAllocator<T> allocate(
            int gravity,
            ConstraintLayoutViewAllocator<?> alignHorizontallyTo,
            ConstraintLayoutViewAllocator<?> alignVerticallyTo
    ) {
        // Null allocators become null views, which means aligning to the parent.
        return allocate(
                gravity,
                alignHorizontallyTo == null ? null : alignHorizontallyTo.view,
                alignVerticallyTo == null ? null : alignVerticallyTo.view
        );
    }

    public ConstraintLayoutViewAllocator<T> allocate(
            int gravity,
            View alignHorizontallyTo,
            View alignVerticallyTo
    ) {
        this.gravity = gravity;
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // Every edge constraint is cleared first so none from an earlier call survives; switching
        // from START to END would otherwise keep startToStart and pin both sides.
        layoutParams.startToStart = layoutParams.endToEnd = layoutParams.startToEnd =
                layoutParams.endToStart = layoutParams.leftToLeft = layoutParams.rightToLeft =
                        layoutParams.rightToRight = layoutParams.leftToRight =
                                layoutParams.topToTop = layoutParams.topToBottom =
                                        layoutParams.bottomToBottom = layoutParams.bottomToTop =
                                                ConstraintLayout.LayoutParams.UNSET;

        // Order matters because Gravity constants share bits: START contains LEFT's bits, and LEFT
        // and RIGHT both contain CENTER_HORIZONTAL's. The wider values are therefore tested first,
        // and centring only wins when nothing else matches. A gravity with no horizontal bits
        // leaves the view without a horizontal constraint.
        if ((gravity & Gravity.START) == Gravity.START) {
            setGravity(layoutParams, Gravity.START, alignHorizontallyTo);
        } else if ((gravity & Gravity.END) == Gravity.END) {
            setGravity(layoutParams, Gravity.END, alignHorizontallyTo);
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            setGravity(layoutParams, Gravity.LEFT, alignHorizontallyTo);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            setGravity(layoutParams, Gravity.RIGHT, alignHorizontallyTo);
        } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
            setGravity(layoutParams, Gravity.CENTER_HORIZONTAL, alignHorizontallyTo);
        }

        // TOP and BOTTOM both contain CENTER_VERTICAL's bit, so the centre case is tested last;
        // Gravity.CENTER reaches both centre cases.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            setGravity(layoutParams, Gravity.TOP, alignVerticallyTo);
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            setGravity(layoutParams, Gravity.BOTTOM, alignVerticallyTo);
        } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
            setGravity(layoutParams, Gravity.CENTER_VERTICAL, alignVerticallyTo);
        }

        // Setting the params back makes the view lay out again with the changed constraints.
        view.setLayoutParams(layoutParams);

        if (decorInsetAnimator != null) {
            decorInsetAnimator.setGravity(gravity);
        }

        return this;
    }

    /**
     * Converts dp to px with the display density and truncates, so 15 dp at density 2.75 is 41.25
     * and becomes 41 px. Start and end follow the layout direction; margin, paddingRelative and
     * padding use the same conversion.
     */
    public ConstraintLayoutViewAllocator<T> marginRelative(int startDp, int topDp, int endDp, int bottomDp) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        float density = view.getResources().getDisplayMetrics().density;
        lp.setMarginStart((int) (startDp * density));
        lp.setMarginEnd((int) (endDp * density));
        lp.topMargin = (int) (topDp * density);
        lp.bottomMargin = (int) (bottomDp * density);
        view.setLayoutParams(lp);

        return this;
    }

    /**
     * Absolute left and right counterpart of marginRelative.
     */
    public ConstraintLayoutViewAllocator<T> margin(int leftDp, int topDp, int rightDp, int bottomDp) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        float density = view.getResources().getDisplayMetrics().density;
        lp.leftMargin = (int) (leftDp * density);
        lp.rightMargin = (int) (rightDp * density);
        lp.topMargin = (int) (topDp * density);
        lp.bottomMargin = (int) (bottomDp * density);
        view.setLayoutParams(lp);

        return this;
    }

    public ConstraintLayoutViewAllocator<T> paddingRelative(int startDp, int topDp, int endDp, int bottomDp) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setPaddingRelative(
                (int) (startDp * density),
                (int) (topDp * density),
                (int) (endDp * density),
                (int) (bottomDp * density)
        );

        return this;
    }

    public ConstraintLayoutViewAllocator<T> padding(int leftDp, int topDp, int rightDp, int bottomDp) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setPadding(
                (int) (leftDp * density),
                (int) (topDp * density),
                (int) (rightDp * density),
                (int) (bottomDp * density)
        );

        return this;
    }

    /**
     * Gives the inset animator this view's gravity combined with the vertical bits of alignTo's
     * gravity, then centres on alignTo; alignTo must not be null.
     */
    public ConstraintLayoutViewAllocator<T> centerVerticalTo(ConstraintLayoutViewAllocator<?> alignTo) {
        if (decorInsetAnimator != null) {
            decorInsetAnimator.setGravity(gravity | (alignTo.gravity & Gravity.VERTICAL_GRAVITY_MASK));
        }
        return centerVerticalTo(alignTo.view);
    }

    /**
     * Only the top and bottom constraints change, so horizontal ones and any other vertical
     * constraint left by allocate stay. Both refer to alignTo by its id.
     */
    private ConstraintLayoutViewAllocator<T> centerVerticalTo(View alignTo) {
        ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();
        lp.topToTop = lp.bottomToBottom = alignTo.getId();
        view.setLayoutParams(lp);

        return this;
    }

    /**
     * Horizontal counterpart of centerVerticalTo: it merges alignTo's horizontal gravity bits and
     * ties start and end to alignTo's id.
     */
    public ConstraintLayoutViewAllocator<T> centerHorizontalTo(ConstraintLayoutViewAllocator<?> alignTo) {
        if (decorInsetAnimator != null) {
            decorInsetAnimator.setGravity(gravity | (alignTo.gravity & Gravity.HORIZONTAL_GRAVITY_MASK));
        }

        ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();
        lp.startToStart = lp.endToEnd = alignTo.view.getId();
        view.setLayoutParams(lp);

        return this;
    }

    /**
     * Returns the view's own params object, so changes act on the view itself; the methods here
     * still call setLayoutParams after each change.
     */
    public ConstraintLayout.LayoutParams lp() {
        return ((ConstraintLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * Forwards UI visibility to the inset animator and does nothing while inset animation is off;
     * onApplyWindowInsets does the same with window insets.
     */
    public void updateForUiVisibility(boolean isVisible) {
        if (decorInsetAnimator != null) {
            decorInsetAnimator.updateForUiVisibility(isVisible);
        }
    }

    public void onApplyWindowInsets(WindowInsets insets) {
        if (decorInsetAnimator != null) {
            decorInsetAnimator.apply(insets);
        }
    }

    /**
     * Overrides the animator's gravity without touching the constraints; the next allocate or
     * centre call replaces it.
     */
    public void setInsetAnimatorGravity(int gravity) {
        if (decorInsetAnimator != null) {
            decorInsetAnimator.setGravity(gravity);
        }
    }
}
