/*
 * Captures the camera sizes and orientation data for one capture session as immutable values. The
 * main constructor asks Camera2Config for video and preview sizes, reads the display rotation,
 * derives the orientation hint and turns the sizes to the orientation the video will have.
 * rotateTo builds a copy for a new display rotation, flipping the sizes when the turn is an odd
 * number of quarter turns. isHighSpeed is false on every path.
 */
package io.prover.cameralib.model;

import android.app.Activity;

import io.prover.cameralib.camera2.Camera2Config;
import io.prover.cameralib.camera2.OrientationHelper;
import io.prover.cameralib.camera2.Size;

public class CameraSessionConfig {

    public final Size cameraVideoSize;
    public final Size videoSize;
    public final Size previewSize;
    public final int sensorOrientation;
    public final int screenRotation;
    public final int screenRotationAngle;
    public final int orientationHint;
    public final Camera2Config camera2Config;
    public final boolean isHighSpeed;

    public CameraSessionConfig(Camera2Config camera2Config, Activity activity, Size requestedVideoSize, Size requestedPreviewSize) {
        isHighSpeed = false;
        this.camera2Config = camera2Config;
        cameraVideoSize = camera2Config.selectVideoSize(requestedVideoSize);
        // This local preview size is still in camera terms; it is turned to the video's
        // orientation at the end of the constructor.
        Size previewSize = camera2Config.selectPreviewSize(requestedPreviewSize, cameraVideoSize);

        sensorOrientation = camera2Config.sensorOrientation;
        screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        orientationHint = OrientationHelper.getOrientationHint(camera2Config.sensorOrientation, screenRotation);

        this.screenRotationAngle = OrientationHelper.getRotationAngle(screenRotation);


        // A hint divisible by 180 keeps the camera's video size, and any other hint flips it, so
        // videoSize follows the orientation of the recorded frame.
        final Size pureVideoSize = orientationHint % 180 == 0 ? cameraVideoSize : cameraVideoSize.flip();
        this.videoSize = pureVideoSize;
        this.previewSize = previewSize.toOrientation(pureVideoSize.getOrientation());
    }

    public CameraSessionConfig(CameraSessionConfig cameraSessionConfig) {
        isHighSpeed = false;
        this.camera2Config = cameraSessionConfig.camera2Config;
        this.cameraVideoSize = cameraSessionConfig.cameraVideoSize;
        this.videoSize =cameraSessionConfig.videoSize;
        this.previewSize =cameraSessionConfig.previewSize;
        this.sensorOrientation = cameraSessionConfig.sensorOrientation;
        this.screenRotation = cameraSessionConfig.screenRotation;
        this.screenRotationAngle = cameraSessionConfig.screenRotationAngle;
        this.orientationHint = cameraSessionConfig.orientationHint;
    }

    public CameraSessionConfig(CameraSessionConfig config, int rotation) {
        isHighSpeed = false;
        this.camera2Config = config.camera2Config;
        this.cameraVideoSize = config.cameraVideoSize;
        this.sensorOrientation = config.sensorOrientation;
        this.screenRotation = rotation;
        this.screenRotationAngle = OrientationHelper.getRotationAngle(rotation);
        this.orientationHint = OrientationHelper.getOrientationHint(camera2Config.sensorOrientation, screenRotation);


        // Normalises the difference into 0..359 even when it is negative. Old 90 and new 270 give
        // -180, then 180, so no flip. Old 0 and new 90 give -90, then 270, so the sizes flip.
        final int angleDiff = (((config.screenRotationAngle - this.screenRotationAngle) % 360) + 360) % 360;
        if(angleDiff % 180 == 0) {
            this.videoSize = config.videoSize;
            this.previewSize = config.previewSize;
        } else {
            this.videoSize = config.videoSize.flip();
            this.previewSize = config.previewSize.flip();
        }

    }

    /**
     * Preview surface may be flipped, depending on rotation
     * That is,sometimes, preview surface width bigger than height
     * @return Size of preview surface
     */
    public Size getPreviewSizeWithCameraOrientation() {
        // A hint leaving 90 after mod 180 means the surface is sideways to previewSize, so its
        // width and height are flipped.
        return orientationHint % 180 == 90 ? previewSize.flip() : previewSize;
    }


    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof CameraSessionConfig)) return false;
        CameraSessionConfig that = (CameraSessionConfig) o;
        // camera2Config, screenRotationAngle and isHighSpeed take no part in equality. hashCode
        // uses the same six fields, so equal configs hash equally.
        return sensorOrientation == that.sensorOrientation && screenRotation == that.screenRotation &&
                orientationHint == that.orientationHint && cameraVideoSize.equals(that.cameraVideoSize) &&
                videoSize.equals(that.videoSize) && previewSize.equals(that.previewSize);
    }

    @Override
    public int hashCode() {
        int result = cameraVideoSize.hashCode();
        result = 31 * result + videoSize.hashCode();
        result = 31 * result + previewSize.hashCode();
        result = 31 * result + sensorOrientation;
        result = 31 * result + screenRotation;
        result = 31 * result + orientationHint;
        return result;
    }

    @Override
    public String toString() {
        return "CameraSessionConfig{" +
                "cameraVideoSize=" + cameraVideoSize +
                ", videoSize=" + videoSize +
                ", previewSize=" + previewSize +
                ", sensorOrientation=" + sensorOrientation +
                ", screenRotation=" + screenRotation +
                ", screenRotationAngle=" + screenRotationAngle +
                ", orientationHint=" + orientationHint +
                ", camera2Config=" + camera2Config +
                ", isHighSpeed=" + isHighSpeed +
                '}';
    }

    /**
     * Keeps the camera video size and sensor data, and recomputes the rotation-dependent fields
     * for the given display rotation.
     */
    public CameraSessionConfig rotateTo(int rotation) {
        return new CameraSessionConfig(this, rotation);
    }
}
