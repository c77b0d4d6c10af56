/*
 * Checked exception that carries the camera session config that was in use when preparing the
 * video recorder failed.
 */
package io.prover.cameralib.exception;

import io.prover.cameralib.model.CameraSessionConfig;

public class ErrorPreparingVideoRecorder extends Exception {
    public final CameraSessionConfig config;

    public ErrorPreparingVideoRecorder(CameraSessionConfig config) {
        this.config = config;
    }
}
