/*
 * Locks and releases the activity's requested screen orientation. The no-argument lockOrientation
 * saves the current request, then pins the orientation the display is showing, which
 * getScreenOrientation derives from the display rotation and pixel size. unlockOrientation
 * restores that saved request. The screenOrientationLocked flag makes that pair idempotent, while
 * the overload taking an explicit orientation and setSensorOrientation set the request directly
 * without touching the flag or the saved value.
 */
package io.prover.cameralib.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

public class OrientationHelper {

    private final Activity activity;
    private int oldRequestedOrientation;
    private boolean screenOrientationLocked;

    public OrientationHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A second call while locked changes nothing, so the value saved by the first call is the one
     * unlock restores.
     */
    public void lockOrientation() {
        if (!screenOrientationLocked) {
            oldRequestedOrientation = activity.getRequestedOrientation();
            int orientation = getScreenOrientation(activity);
            activity.setRequestedOrientation(orientation);
            screenOrientationLocked = true;
        }
    }

    public void unlockOrientation() {
        if (screenOrientationLocked) {
            activity.setRequestedOrientation(oldRequestedOrientation);
            screenOrientationLocked = false;
        }
    }

    /**
     * Leaves screenOrientationLocked unchanged, so unlockOrientation undoes this only if the
     * no-argument lock was taken earlier; a later no-argument lock would save this value as the
     * one to restore.
     */
    public void lockOrientation(int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * FULL_SENSOR lets the sensor pick any of the four rotations; plain SENSOR may leave some out,
     * such as reverse portrait on some devices.
     */
    public void setSensorOrientation(boolean enabled) {
        if (enabled) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Infers the device's natural orientation from whether the long side matches the rotation,
     * then maps the rotation to a fixed ActivityInfo constant so locking keeps the current view.
     */
    private int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // If the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                // Example: a portrait-natural phone turned to ROTATION_90 shows landscape, so that
                // is locked.
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // The four Surface constants are all handled above, so this fallback only logs and
                // picks portrait.
                default:
                    Log.e("VideoRecorderLib", "Unknown screen orientation. Defaulting to portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // If the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Square displays land here because neither strict comparison above holds. Example: a
            // landscape-natural tablet at ROTATION_90 is showing portrait upside down, hence
            // REVERSE_PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    Log.e("VideoRecorderLib", "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }
}
