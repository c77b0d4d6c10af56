/*
 * Runs the life of one hint's views inside a ConstraintLayout and tells a listener once they are
 * all gone. `show()` calls the subclass's `doShowHint`, either at once or after `startDelay`. The
 * subclass then calls `showViews`, which fades in each non-null view or makes it visible.
 * `hideView`, called per index, fades the view out or sets it to GONE. `onHideAnimationDone`
 * checks whether every view is hidden; if so, it removes the views from the root and calls the
 * listener at most once per show. The `views`, `viewHidden` and `hideStarted` arrays are parallel
 * and share one index, and delayed work goes through a main-looper Handler.
 */
package io.prover.swypeid.viewholder.hints;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.util.AlphaAnimateViews;

public abstract class HintViewHolderBase implements IHintHolder {

    protected final ConstraintLayout root;
    protected final Hint hint;
    private final View views[];
    protected final OnHintHiddenListener onHintHiddenListener;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True means not on screen. Every entry starts true, so a null view never holds up completion.
     */
    protected final boolean viewHidden[];
    /**
     * Marks that a hide has begun, so a timed hide and an early hide on the same index start only
     * one fade.
     */
    private final boolean hideStarted[];
    /**
     * The wall-clock time in milliseconds when the views were last shown; `postHideAsap` uses it.
     */
    protected long showTimestamp;

    /**
     * Keeps the listener callback to once per `show()`, which resets it.
     */
    protected boolean hintHiddenCalled = false;

    /**
     * Set by every hide and cancel path, so a show that arrives later ends the hint instead of
     * displaying it.
     */
    protected boolean doNotShow = false;

    protected HintState state;

    /**
     * The views array may contain nulls for parts the hint does not have; every loop below skips
     * them.
     */
    public HintViewHolderBase(ConstraintLayout root, Hint hint, OnHintHiddenListener listener, View... views) {
        this.hint = hint;
        this.root = root;
        this.onHintHiddenListener = listener;
        this.views = views;
        hideStarted = new boolean[views.length];
        viewHidden = new boolean[views.length];
        for ( int i=0; i<viewHidden.length; i++)
            viewHidden[i] = true;
    }

    protected abstract void doShowHint();

    @Override
    public void show() {
        doNotShow = false;
        hintHiddenCalled = false;
        state = HintState.ExpectingToShow;

        if (hint.startDelay > 0) {
            // A hide or cancel during this delay is honoured through `doNotShow` when the posted
            // call runs.
            handler.postDelayed(this::doShowHint, hint.startDelay);
        } else {
            doShowHint();
        }
    }

    /**
     * The default hide: each index goes through `hideView`, which skips null, already hidden or
     * already hiding views.
     */
    protected void doHide() {
        doNotShow = true;
        for (int i=0; i<views.length; i++) {
            hideView(i);
        }
    }

    @Override
    public void cancel() {

        // Cancel skips animation: every view goes GONE and is flagged hidden, so any later posted
        // `hideView` returns at once.
        doNotShow = true;

        for (int i=0; i<views.length; i++) {
            if (views[i] != null)
                views[i].setVisibility(View.GONE);
            viewHidden[i] = true;
        }
        onHideAnimationDone();
    }

    public HintState getState() {
        return state;
    }

    public void hide() {
        doHide();
    }

    protected View[] getViews() {
        return views;
    }

    protected void showViews() {
        showTimestamp = System.currentTimeMillis();
        state = HintState.Visible;
        for (int i=0; i<views.length; i++) {
            View view = views[i];
            if (view == null)
                continue;
            // A view is flagged shown as soon as its fade-in starts, not when the fade-in ends.
            if (hint.animate) {
                new AlphaAnimateViews(true, hint.animationTime, view).start();
            } else {
                view.setVisibility(View.VISIBLE);
            }
            viewHidden[i] = false;
        }
    }

    protected void hideView(int num) {

        if (hideStarted[num] || viewHidden[num])
            return;

        if (views[num] == null)
            return;

        hideStarted[num] = true;
        state = HintState.Hiding;

        if (hint.animate) {
            // The fade's completion callback receives the animated views, and `onViewHidden` maps
            // them back to indexes.
            new AlphaAnimateViews(false, hint.animationTime, views[num])
                    .onDone(this::onViewHidden)
                    .start();
        } else {
            views[num].setVisibility(View.GONE);
            viewHidden[num] = true;
            // Without animation, completion can be checked right away.
            onHideAnimationDone();
        }
    }

    /**
     * Views are matched by identity to set their flags; the `success` argument does not change the
     * outcome.
     */
    protected void onViewHidden(View views[], boolean success) {

        for ( int i=0; i<this.views.length; i++ ) {
            for ( View viewHidden : views ) {
                if (this.views[i] == viewHidden) {
                    this.viewHidden[i] = true;
                }
            }
        }

        onHideAnimationDone();
    }

    protected void onHideAnimationDone() {

        // This guard makes repeated completion checks, such as one per finished fade, harmless
        // after the first report.
        if (hintHiddenCalled)
            return;

        // Any visible view defers completion. With image and text hiding 2 s apart, the first fade
        // returns here and only the second goes on.
        for (boolean hidden : viewHidden) {
            if (!hidden)
                return;
        }

        state = HintState.Hidden;
        for (View view : views) {
            // Only views still attached are removed from the root.
            if (view != null && view.getParent() != null) {
                root.removeView(view);
            }
        }

        if (onHintHiddenListener != null) {
            onHintHiddenListener.onHintHidden(this, 2);
        }

        hintHiddenCalled = true;
    }

    protected void postHideAsap() {
        // Example: shown at 1000, `minHintVisibleTime` 1500, now 1800 gives a wait of 700 ms. At
        // 3000 the result would be negative and is clamped to 0.
        long waitTime = showTimestamp + hint.minHintVisibleTime - System.currentTimeMillis();
        if (waitTime < 0)
            waitTime = 0;
        for (int i=0; i<viewHidden.length; i++) {
            if (!viewHidden[i]) {
                // The lambda needs an effectively final copy of the loop index.
                int index = i;
                handler.postDelayed(() -> hideView(index), waitTime);
            }
        }
    }

    protected void setDrawable(ImageView view, @DrawableRes int id) {
        Drawable drawable = AppCompatResources.getDrawable(view.getContext(), id);
        // The drawable is given its intrinsic size as bounds before it is attached.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        view.setImageDrawable(drawable);
        // Animated drawables start playing as soon as they are set.
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();
    }

    public Hint getHint() {
        return hint;
    }
}
