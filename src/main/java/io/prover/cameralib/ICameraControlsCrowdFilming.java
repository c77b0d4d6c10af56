/*
 * Extends ICameraControls2 for crowd filming. It adds control over screen-orientation locking and
 * exposes device yaw, pitch, roll and an overall deviation value. Listeners can be registered
 * against a target roll and pitch, either for continuous deviation values or for entering and
 * leaving a deviated state. It also adds a preview start that can crop the border, the list of
 * available video resolutions, a first-frame callback, and access to the current video file.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.CrowdFilmingCameraRenderer;

import java.io.File;
import java.util.List;

public interface ICameraControlsCrowdFilming extends ICameraControls2 {
    void lockOrientation();

    /**
     * Locks to a specific screen orientation given as an int, unlike the no-argument form.
     */
    void lockOrientation(int desiredScreenOrientation);

    void unlockScreenOrientation();

    void setAutoLockScreenOrientation(boolean autoLockScreenOrientation);

    double getYaw();

    double getPitch();

    double getRoll();

    /**
     * inverted is passed together with the target roll and pitch when registering a deviated-state
     * listener.
     */
    void addOnOrientationDeviatedStateListener(float roll, float pitch, boolean inverted, OnOrientationDeviatedStateListener listener);

    double getOrientationDeviation();

    /**
     * Each listener is registered with its own target roll and pitch and is removed through
     * removeOrientationListener.
     */
    void addOrientationDeviationListener(float roll, float pitch, OnOrientationDeviationListener listener);

    void removeOrientationListener(OnOrientationDeviationListener listener);

    void removeOnOrientationDeviatedStateListener(OnOrientationDeviatedStateListener listener);

    /**
     * cropBorder is passed when starting preview, next to the camera, the size and a logs
     * directory.
     */
    void startPreview(CameraInfo cameraInfo, Size size, File logsDir, boolean cropBorder);

    List<Size> getAvailableVideoResolutions();

    void setFirstFrameCallback(CrowdFilmingCameraRenderer.FirstFrameCallback callback);

    /**
     * Overload that also sets the orientation to lock once the recording has stopped.
     */
    void stopVideoRecording(File renameTo, boolean continuePreview, @StopReason int stopReason, boolean beReadyForRecording, int orientationAfterRecording);

    File getVideoFile();

}
