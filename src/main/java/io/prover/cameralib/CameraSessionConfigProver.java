/*
 * Extends CameraSessionConfig with a capture size that follows screen rotation. Rotating by a
 * quarter turn swaps the capture size's width and height, while a half turn or no turn keeps it
 * unchanged.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.CameraSessionConfig;

public class CameraSessionConfigProver extends CameraSessionConfig{
    public final Size captureSize;

    public CameraSessionConfigProver(CameraSessionConfig cameraSessionConfig, Size captureSize) {
        super(cameraSessionConfig);
        this.captureSize = captureSize;
    }

    public CameraSessionConfigProver(CameraSessionConfigProver cameraSessionConfigProver, int rotation) {
        super(cameraSessionConfigProver, rotation);
        // The angle this object holds after the super call is compared with the source angle.
        // Adding 360 keeps the result non-negative for angles below 360. For example, source 90
        // and new 0 give 90, so the size is flipped, while source 270 and new 90 give 180, so the
        // size is kept.
        int deltaRotation = (cameraSessionConfigProver.screenRotationAngle - this.screenRotationAngle + 360) % 360;
        if (deltaRotation % 180 == 0) {
            this.captureSize = cameraSessionConfigProver.captureSize;
        } else {
            this.captureSize = cameraSessionConfigProver.captureSize.flip();
        }

    }

    @Override
    public CameraSessionConfigProver rotateTo(int screenRotationAngle) {
        return new CameraSessionConfigProver(this, screenRotationAngle);
    }
}
