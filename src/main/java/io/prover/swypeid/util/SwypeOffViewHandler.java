/*
 * Lets the user drag a view and throw it off screen along the enabled axes. Every touch on the
 * view goes to a GestureDetector. A scroll moves the view by the finger's total travel. A fling
 * past the distance and speed thresholds animates the view a full screen length away and notifies
 * the listener. Lifting without such a fling animates the view back to zero translation. The
 * gotFling flag carries that outcome from the detector callbacks to onTouch.
 */
package io.prover.swypeid.util;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SwypeOffViewHandler {

    private final GestureDetector gestureDetector;

    private final View view;
    private final OnViewSwypeOffListener listener;

    private final boolean horizontal;
    private final boolean vertical;

    private boolean gotFling;

    public SwypeOffViewHandler(View view, OnViewSwypeOffListener listener, boolean horizontal, boolean vertical) {
        this.view = view;
        this.listener = listener;
        this.horizontal = horizontal;
        this.vertical = vertical;

        final float density = view.getResources().getDisplayMetrics().density;
        // Both thresholds are 64 density-independent units: on a density 3 screen, 192 pixels of
        // travel and 192 pixels per second.
        float fling_stop_threshold_distance = density * 64;
        float fling_stop_threshold_speed = density * 64;
        gestureDetector = new GestureDetector(view.getContext(), new GestureListener(fling_stop_threshold_distance, fling_stop_threshold_speed));

        view.setOnTouchListener((v, event) -> onTouch(v, event));
    }

    private boolean onTouch(View v, MotionEvent event) {
        // The detector must see the event first, because the lift itself triggers onFling, which
        // sets gotFling before the check below.
        boolean result = gestureDetector.onTouchEvent(event);
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Snapping back happens unless onFling ran and an axis passed its thresholds.
            // onDown sets gotFling to false.
            if(!gotFling) {
                abandonFling();
            }
        }
        return result;
    }

    private void onHorizontalSwypeOff(boolean left, float sppedPixelsPerSecond) {
        if(!horizontal)
            return;

        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Duration is the time to cover one screen width at fling speed: 1080 px at 2000 px/s
        // gives 540 ms, while 500 px/s gives 2160 ms, cut to 720 ms.
        long duration =  (long) Math.abs(width / sppedPixelsPerSecond * 1000f);

        float currentTranslationX = view.getTranslationX();
        // The view moves one full screen width from where the drag left it, leftward for a
        // negative drag.
        float endTranslationX = left ? currentTranslationX - width : currentTranslationX + width;

        if(duration > 1000)
            duration = duration / 3;

        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", currentTranslationX,  endTranslationX);
        translationX.setDuration(duration);
        translationX.setInterpolator(new LinearInterpolator());
        translationX.start();

        // The listener is notified as soon as the animation starts, not when it ends.
        listener.onViewSwypeOff(view);
    }

    private void onVerticaSwypeOff(boolean upper, float sppedPixelsPerSecond) {
        if(!vertical)
            return;

        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        // Same timing as the horizontal exit but using screen height: 1920 px at 3000 px/s gives
        // 640 ms.
        long duration =  (long) Math.abs(height / sppedPixelsPerSecond * 1000f);

        float currentTranslationY = view.getTranslationY();
        float endTranslationY = upper ? currentTranslationY - height : currentTranslationY + height;

        if(duration > 1000)
            duration = duration / 3;

        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", currentTranslationY,  endTranslationY);
        translationY.setDuration(duration);
        translationY.setInterpolator(new LinearInterpolator());
        translationY.start();

        listener.onViewSwypeOff(view);
    }

    private void abandonFling() {
        float currentTranslationX = view.getTranslationX();
        float currentTranslationY = view.getTranslationY();

        // Each displaced axis returns to 0 over 400 ms; an axis already at 0 gets no animator.
        if(currentTranslationX != 0) {
            ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", currentTranslationX,  0);
            translationX.setDuration(400);
            translationX.start();
        }

        if(currentTranslationY != 0) {
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", currentTranslationY,  0);
            translationY.setDuration(400);
            translationY.start();
        }
    }

    private void onFling(float dX, float dY) {
        if(horizontal)
            view.setTranslationX(dX);
        if(vertical)
            view.setTranslationY(dY);
    }

    final private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private final float distanceThreshold;
        private final float speedThreshold;

        GestureListener(float distanceThreshold, float speedThreshold) {
            this.distanceThreshold = distanceThreshold;
            this.speedThreshold = speedThreshold;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            gotFling = false;
            // Returning true here makes onTouch consume the down event, so the view keeps
            // receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Offsets use raw screen coordinates measured from the first down event, so the view
            // follows the finger's total travel rather than the per-call distance arguments.
            float dY = e2.getRawY() - e1.getRawY();
            float dX = e2.getRawX() - e1.getRawX();
            SwypeOffViewHandler.this.onFling(dX, dY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            gotFling = false;

            float dY = e2.getRawY() - e1.getRawY();
            float dX = e2.getRawX() - e1.getRawX();

            // Horizontal is chosen only if the drag is mostly horizontal. Otherwise, or if the
            // horizontal thresholds fail, vertical is tried without comparing axes.
            if(horizontal && Math.abs(dX) > Math.abs(dY) && Math.abs(dX) > distanceThreshold && Math.abs(velocityX) > speedThreshold) {

                onHorizontalSwypeOff(dX < 0, velocityX);
                gotFling = true;

            } else if(vertical && Math.abs(dY) > distanceThreshold && Math.abs(velocityY) > speedThreshold) {

                onVerticaSwypeOff(dY < 0, velocityY);
                gotFling = true;

            }

            // False leaves the snap-back in onTouch to run when the finger lifts.
            return gotFling;
        }
    }

    public interface OnViewSwypeOffListener {
        void onViewSwypeOff(View view);
    }
}
