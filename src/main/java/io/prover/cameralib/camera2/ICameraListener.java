/*
 * Callbacks for camera open, close, disconnect and session start, plus inherited fps updates.
 */
package io.prover.cameralib.camera2;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.model.CameraSessionConfig;

public interface ICameraListener extends IFpsListener {
    void onCameraOpen(CameraInfo cameraInfo);
    void onCameraClosed();
    void onCameraDisconnected();
    void onCameraSessionStart(CameraSessionConfig config);
}
