/*
 * Vertical LinearLayout the user drags up and down through its translationY. onInterceptTouchEvent
 * records the gesture start and already moves the layout, then takes the gesture once the finger
 * has travelled more than 16 dp, after which onTouchEvent keeps moving it. The setTranslationY
 * override reports drag progress. Once the drag passes dragThreshold, it fires the listener once
 * per gesture and flings on with the faster of two velocity estimates. When the gesture or fling
 * ends, the layout animates back to desiredTranslationY.
 */
package io.prover.swypeid.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;

public class DragLinearLayout extends LinearLayout {
    private float minY;
    private final float interceptThreshold;
    private float initialTouchY;
    private float initialTranslateY;
    private float desiredTranslationY;
    private FlingAnimation fling;
    private long prevTouchTime;
    private float touchY;
    private float prevTouchY;
    private long touchTime;
    private VelocityTracker velocityTracker;
    private boolean ignoreTouchEvents;
    private float dragThreshold;
    private boolean dragThresholdEventFired = false;
    private OnDraggedFarEnoughListener onDraggedFarEnoughListener;
    private OnViewDragListener onViewDragListener;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);

        // Thresholds are given in dp and stored in px. The negative dragThreshold makes the
        // default trigger an upward drag of 32 dp, and a fling is cancelled once the view's top
        // rises above minY.
        interceptThreshold = 16 * context.getResources().getDisplayMetrics().density;
        dragThreshold = -32 * context.getResources().getDisplayMetrics().density;
        minY = 100 * context.getResources().getDisplayMetrics().density;
        desiredTranslationY = getTranslationY();
    }

    public void setDesiredTranslationY(float desiredTranslationY) {
        this.desiredTranslationY = desiredTranslationY;
    }

    public void setDragThreshold(float dragThreshold) {
        this.dragThreshold = dragThreshold;
    }

    public void setOnDraggedFarEnoughListener(OnDraggedFarEnoughListener onDraggedFarEnoughListener) {
        this.onDraggedFarEnoughListener = onDraggedFarEnoughListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker != null) velocityTracker.addMovement(event);

        // Raw screen coordinates are used because the layout moves itself, which would shift any
        // coordinates local to it.
        int touchY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (!ignoreTouchEvents) {
                    prevTouchTime = this.touchTime;
                    prevTouchY = this.touchY;
                    touchTime = System.nanoTime();
                    this.touchY = touchY;
                    // Skipped while a fling runs so the finger doesn't fight it; the last two
                    // samples feed the velocity estimate in setTranslationY.
                    setTranslationY(touchY - initialTouchY + initialTranslateY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // With a fling running, the return is left to the fling's end listener.
                if (fling == null) {
                    animateReturn();
                }
                ignoreTouchEvents = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_DOWN:
                initialTouchY = touchY;
                initialTranslateY = getTranslationY();
                break;
        }

        // Returning true keeps the rest of the gesture coming here even when no child took the
        // down event.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (velocityTracker != null) velocityTracker.addMovement(event);

        int touchY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                setTranslationY(touchY - initialTouchY + initialTranslateY);
                // The layout moves even before intercepting, so small drags over children are
                // followed too.
                if (Math.abs(touchY - initialTouchY) > interceptThreshold) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (fling == null) {
                    animateReturn();
                }
                ignoreTouchEvents = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_DOWN:
                initialTouchY = touchY;
                initialTranslateY = getTranslationY();
                ignoreTouchEvents = false;
                dragThresholdEventFired = false;
                // Each gesture starts a fresh tracker and rearms the one-time threshold event.
                velocityTracker = VelocityTracker.obtain();
                touchTime = prevTouchTime = System.nanoTime();
                this.touchY = prevTouchY = touchY;
                break;
        }

        return false;
    }

    @SuppressLint("ObjectAnimatorBinding")
    @Override
    public void setTranslationY(float translationY) {
        // Infinite or NaN values are replaced by the resting position.
        if (Float.isInfinite(translationY) || Float.isNaN(translationY)) {
            translationY = desiredTranslationY;
        }

        super.setTranslationY(translationY);

        // Fling frames also pass through this method, so the fling is cancelled here once the
        // view's top rises above minY.
        if (getY() < minY && fling != null) {
            fling.cancel();
        }

        float translationDelta = translationY - initialTranslateY;
        if (onViewDragListener != null) {
            // Progress is the drag divided by the threshold, so a threshold of -64 px and a drag
            // of -32 px report 0.5. The return animation reports through here too.
            onViewDragListener.onVerticalDrag(translationDelta / dragThreshold);
        }

        if (!dragThresholdEventFired && onDraggedFarEnoughListener != null && (
                (dragThreshold > 0 && translationDelta > dragThreshold) ||
                (dragThreshold < 0 && translationDelta < dragThreshold)
        )) {
            onDraggedFarEnoughListener.onDraggedFarEnough();
            dragThresholdEventFired = true;

            if (!ignoreTouchEvents) {
                // Own estimate from the last two move samples: px per nanosecond times 1e9 gives
                // px per second, or zero if both samples share a time.
                long diff = touchTime - prevTouchTime;
                float velocity = diff > 0 ? ((touchY - prevTouchY) / diff) * 1e9f : 0;

                float androidComputedVelocity = 0;
                if (velocityTracker != null) {
                    // Units of 1000 give the tracker's velocity in px per second as well.
                    velocityTracker.computeCurrentVelocity(1000);
                    androidComputedVelocity = velocityTracker.getYVelocity();
                }

                // Takes whichever estimate lies further in the threshold's direction, so -800 and
                // -1200 with an upward threshold give -1200.
                float v = dragThreshold > 0
                        ? Math.max(velocity, androidComputedVelocity)
                        : Math.min(velocity, androidComputedVelocity);

                startFling(v);
            }
        }
    }

    private void startFling(float v) {
        // Finger moves are ignored until the gesture ends, so they can't move the layout during
        // the fling.
        ignoreTouchEvents = true;
        float translationY = getTranslationY();

        float pxPerSecond = 1000;
        float flingDuration = 300;

        float velocityDp = v;
        // The fling is bounded by the distance its start velocity covers in 0.3 s, so -2000 px/s
        // allows at most 600 px upward.
        float flingDistance = velocityDp / pxPerSecond * flingDuration;
        float endTranslation = translationY + flingDistance;

        fling = new FlingAnimation(this, DynamicAnimation.TRANSLATION_Y)
                .setStartVelocity(v)
                .addEndListener((dynamicAnimation, canceled, value, velocity) -> {
                    // Runs on a normal end and on cancel alike, so the layout returns after either
                    // and fling is cleared for the next gesture.
                    animateReturn();
                    fling = null;
                });
        if (endTranslation < translationY) {
            fling.setMinValue(endTranslation);
        } else {
            fling.setMaxValue(endTranslation);
        }
        fling.start();
    }

    public void animateReturn() {
        // Nothing happens within half a pixel of the resting position.
        float diff = Math.abs(getTranslationY() - desiredTranslationY);
        if (diff < 0.5f) return;

        ObjectAnimator animator =
                ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), desiredTranslationY);
        // Duration is 5 ms per pixel, capped at 200 ms, so 30 px takes 150 ms and 100 px takes 200
        // ms.
        animator.setDuration((long) Math.min(diff * 5f, 200));
        animator.start();
    }

    public interface OnDraggedFarEnoughListener {
        void onDraggedFarEnough();
    }

    public interface OnViewDragListener {
        void onVerticalDrag(float translationPercent);
    }

    public void setOnViewDragListener(OnViewDragListener onViewDragListener) {
        this.onViewDragListener = onViewDragListener;
    }
}
