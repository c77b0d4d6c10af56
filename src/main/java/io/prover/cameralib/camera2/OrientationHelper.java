package io.prover.cameralib.camera2;

import android.app.Activity;
import android.view.Surface;

/**
 * Angles between the camera sensor, the display and the recorded video.
 */
public class OrientationHelper {

    /**
     * The clockwise angle a frame needs to be shown upright: the sensor orientation less the
     * display rotation, e.g. sensor 90 on a display at ROTATION_90 gives 0.
     */
    public static int getOrientationHint(int sensorOrientation, int screenRotation) {
        return (sensorOrientation - getRotationAngle(screenRotation) + 360) % 360;
    }

    /**
     * Surface.ROTATION_0..ROTATION_270 to 0..270 degrees.
     */
    public static int getRotationAngle(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getRotationAngle(Activity activity) {
        return getRotationAngle(activity.getWindowManager().getDefaultDisplay().getRotation());
    }
}
