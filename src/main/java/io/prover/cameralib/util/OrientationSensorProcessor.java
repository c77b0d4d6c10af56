/*
 * Fuses accelerometer and magnetometer events into yaw, pitch and roll in degrees, adjusted for
 * the display's rotation. Each event copies its values into the buffer for its sensor type and
 * sets a flag. Once both flags are set, updateOrientation builds a rotation matrix, remaps it,
 * extracts the angles, stores them for the getters and pushes them to the listener. Clearing both
 * flags afterwards means one update per pair of fresh readings.
 */
package io.prover.cameralib.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationSensorProcessor implements SensorEventListener {
    private final float RAD_TO_DEG = (float) (180.0f / Math.PI);
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] remappedRotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private final OnOrientationUpdateListener listener;
    private final Activity activity;
    private float yaw;
    private float pitch;
    private float roll;
    private boolean gotAccel;
    private boolean gotMag;

    public OrientationSensorProcessor(Activity activity, OnOrientationUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values (x, y, z) are copied into the fixed buffer.
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
            gotAccel = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
            gotMag = true;
        }
        updateOrientation();
    }

    private void updateOrientation() {
        // An event from only one sensor is buffered but produces no update until the other sensor
        // also reports.
        if (gotMag && gotAccel) {
            // Passing null for the inclination matrix skips computing it; only the rotation matrix
            // is needed here.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading);
            // Mapping device X to X and device Z to Y measures angles for a device held upright,
            // facing forward as in camera use, rather than lying flat.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);
            SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);
            pitch = (orientationAngles[1] * RAD_TO_DEG);
            yaw = (orientationAngles[0] * RAD_TO_DEG);
            // Subtracts the display rotation so roll is relative to the screen's up direction.
            // Example: at ROTATION_90 getUpAngle returns 270, so a raw roll of 300 becomes 30. The
            // result is not wrapped, and % 360 leaves 0 to 270 unchanged.
            roll = (orientationAngles[2] * RAD_TO_DEG) - (getUpAngle() % 360);
            gotAccel = false;
            gotMag = false;
            listener.onOrientationUpdate(yaw, pitch, roll);
        }
    }

    /**
     * 90 and 270 are swapped relative to the Surface rotation, giving the angle to remove from the
     * raw roll.
     */
    private int getUpAngle() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 270;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 90;
            default: return 0;
        }
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Invoked synchronously from onSensorChanged with the freshly stored angles.
     */
    interface OnOrientationUpdateListener {
        void onOrientationUpdate(float yaw, float pitch, float roll);
    }
}
