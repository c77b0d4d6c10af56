/*
 * Turns flash on or off on the processor's current camera device and returns no promise. With no
 * open device the request is dropped. StartPreviewCommand queues one with the processor's flash
 * setting after each preview start.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;

public class SetFlashOnOffCommand extends CameraCommand
{
    private final boolean enableFlash;

    public SetFlashOnOffCommand(CameraControls controls, boolean enableFlash) {
        super(controls);
        this.enableFlash = enableFlash;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        logd("Setting flash enabled: " + enableFlash);
        MyCameraDevice cameraDevice = processor.getCameraDevice();
        if (cameraDevice != null) {
            cameraDevice.setFlashEnabled(enableFlash);
        }
        return null;
    }
}
