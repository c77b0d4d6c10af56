package io.prover.common.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fades views in (visible) or out. A fade-in makes the views VISIBLE first; a fade-out that runs to
 * its end makes them GONE and puts their alpha back to 1. An animation handed in as prev is
 * cancelled and the new one starts from the alpha it had reached, taking the matching part of the
 * duration.
 */
public class AlphaAnimateViews {

    public interface OnDoneListener {
        /**
         * success is false when the fade was cancelled, e.g. by a following AlphaAnimateViews.
         */
        void onDone(View[] views, boolean success);
    }

    private static final int DEFAULT_DURATION_MS = 300;

    public final boolean visible;
    private final View[] views;
    private final ValueAnimator animator;
    private float alpha;
    private boolean cancelled;
    private OnDoneListener onDoneListener;

    public AlphaAnimateViews(@Nullable AlphaAnimateViews prev, boolean visible, int durationMs, View... views) {
        this.visible = visible;
        this.views = views;
        if (prev != null) {
            alpha = prev.getAlpha();
            prev.animator.cancel();
        } else if (views.length > 0 && views[0].getVisibility() == View.VISIBLE) {
            alpha = views[0].getAlpha();
        } else {
            alpha = 0f;
        }
        float target = visible ? 1f : 0f;
        animator = ValueAnimator.ofFloat(alpha, target);
        animator.setDuration((long) (durationMs * Math.abs(target - alpha)));
        animator.addUpdateListener(a -> setAlpha((float) a.getAnimatedValue()));
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && !AlphaAnimateViews.this.visible) {
                    for (View view : AlphaAnimateViews.this.views) {
                        view.setVisibility(View.GONE);
                        view.setAlpha(1f);
                    }
                }
                if (onDoneListener != null) {
                    onDoneListener.onDone(AlphaAnimateViews.this.views, !cancelled);
                }
            }
        });
    }

    public AlphaAnimateViews(@Nullable AlphaAnimateViews prev, boolean visible, View... views) {
        this(prev, visible, DEFAULT_DURATION_MS, views);
    }

    public AlphaAnimateViews(boolean visible, int durationMs, View... views) {
        this(null, visible, durationMs, views);
    }

    public static View[] selectVisibleViews(View[] views) {
        List<View> result = new ArrayList<>();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                result.add(view);
            }
        }
        return result.toArray(new View[0]);
    }

    public AlphaAnimateViews start() {
        setAlpha(alpha);
        if (visible) {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
            }
        }
        animator.start();
        return this;
    }

    public AlphaAnimateViews addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
        return this;
    }

    public AlphaAnimateViews onDone(OnDoneListener listener) {
        onDoneListener = listener;
        return this;
    }

    /**
     * The alpha the views have now: the start value until start(), then the animated value.
     */
    public float getAlpha() {
        return alpha;
    }

    private void setAlpha(float alpha) {
        this.alpha = alpha;
        for (View view : views) {
            view.setAlpha(alpha);
        }
    }
}
