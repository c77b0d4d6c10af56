/*
 * Applies a focal length to the processor's current camera device and returns no promise. When no
 * device is open, the value is dropped rather than stored, so it must be sent again after the
 * camera opens.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;

public class SetFocalLengthCommand extends CameraCommand
{
    private final float focalLength;

    public SetFocalLengthCommand(CameraControls controls, float focalLength) {
        super(controls);
        this.focalLength = focalLength;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        logd("Set focal length: " + focalLength);
        MyCameraDevice cameraDevice = processor.getCameraDevice();
        if (cameraDevice != null) {
            cameraDevice.setFocalLength(focalLength);
        }
        return null;
    }
}
