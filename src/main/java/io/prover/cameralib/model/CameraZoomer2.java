/*
 * Turns two-finger pinch gestures on a view into a digital-zoom crop rectangle for the camera
 * sensor and hands it to a callback. Touches are ignored until onPreviewStateChange reports a
 * running preview with a config, which also resets zoom to the full sensor array. Pinch state is
 * the previous finger spacing, with 0 meaning no baseline yet.
 */
package io.prover.cameralib.model;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import io.prover.cameralib.camera2.Camera2Config;

public class CameraZoomer2 {
    public interface SetZoomCallback {
        void setZoom(Rect zoom);
    }
    private final SetZoomCallback setZoomCallback;
    private final Context context;
    private float zoomLevel;
    private float fingerSpacing;
    private float pinchSensitivity;
    private Rect zoom = new Rect();
    private Camera2Config cameraConfig;

    public CameraZoomer2(View view, SetZoomCallback setZoomCallback) {
        this.setZoomCallback = setZoomCallback;
        this.context = view.getContext();
        view.setOnTouchListener( (v, e) -> onTouch(v, e));
    }

    public void onPreviewStateChange(boolean isRunning, Camera2Config cameraConfig) {
        if(isRunning && cameraConfig != null) { // preview started
            this.cameraConfig = cameraConfig;

            // Zoom change per pixel of spacing, scaled by display density: at density 2 it is
            // 0.005, so spreading the fingers 200 px further apart raises zoomLevel by 1.
            pinchSensitivity = 0.01f / (context.getResources().getDisplayMetrics().density);
            zoom.set(cameraConfig.arraySize);
            zoomLevel = 1;
        } else {
            this.cameraConfig = null;
        }
    }

    private boolean onTouch(View v, MotionEvent event) {
        // Returning false with no preview leaves the touch unconsumed, so the view handles it as
        // usual.
        if(cameraConfig == null)
            return false;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if(event.getPointerCount() == 2) {
                    setFingerSpacing(event);
                }
            }
            return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger clears the baseline, so the next two-finger move starts fresh
                // instead of jumping.
                resetFingerSpacing();
                return true;
            case MotionEvent.ACTION_MOVE:
                if(event.getPointerCount() == 2) {
                    zoom(event, cameraConfig);
                }
                return true;
            default:
                return true;
        }
    }

    public void zoom(MotionEvent event, Camera2Config camera2Config) {
        float currentFingerSpacing = getFingerSpacing(event);
        // With no baseline this move only records the spacing, so the first move after a reset
        // never changes zoom.
        if (fingerSpacing != 0) {
            final float delta = (currentFingerSpacing - fingerSpacing) * pinchSensitivity;
            zoomLevel +=  delta;
            if (zoomLevel < 1f) {
                zoomLevel = 1f;
                zoom.set(camera2Config.arraySize);
            } else if (zoomLevel > camera2Config.cameraInfo.maxDigitalZoom) {
                zoomLevel = camera2Config.cameraInfo.maxDigitalZoom;
                setRectForZoom(zoomLevel, camera2Config.arraySize);
            } else {
                setRectForZoom(zoomLevel, camera2Config.arraySize);
            }

            // A crop equal to the whole array is reported as null, meaning no crop.
            if(zoom.equals(camera2Config.arraySize)) {
                setZoomCallback.setZoom(null);
            } else {
                setZoomCallback.setZoom(zoom);
            }
        }
        fingerSpacing = currentFingerSpacing;
    }

    public void setFingerSpacing(MotionEvent event) {
        fingerSpacing = getFingerSpacing(event);
    }

    public void resetFingerSpacing() {
        fingerSpacing = 0;
    }


    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setRectForZoom(float zoomLevel, Rect arraySize) {
        // Example for a 4000x3000 array at zoom 2: permille is 0.5 and the margins total 2000 and
        // 1500. That gives left 1000, top 750, right 3000 and bottom 2250, a centered half-size
        // crop.
        final float permille = 1f/zoomLevel;
        final int width = arraySize.width() - Math.round(arraySize.width() * permille);
        final int height = arraySize.height() - Math.round(arraySize.height() * permille);
        zoom.left = width / 2;
        zoom.top = height / 2;
        zoom.right = arraySize.width() - zoom.left;
        zoom.bottom = arraySize.height()  - zoom.top;
    }
}
