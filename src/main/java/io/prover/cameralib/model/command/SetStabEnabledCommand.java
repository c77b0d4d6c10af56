/*
 * Turns stabilization on or off on the processor's current camera device and returns no promise.
 * Without an open device nothing happens. StartPreviewCommand queues one with the processor's
 * stabilization setting after each preview start.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;

public class SetStabEnabledCommand extends CameraCommand {

    private final boolean enableStab;

    public SetStabEnabledCommand(CameraControls controls, boolean enableStab) {
        super(controls);
        this.enableStab = enableStab;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        logd("Set stab enabled: " + enableStab);
        MyCameraDevice cameraDevice = processor.getCameraDevice();
        if (cameraDevice != null) {
            cameraDevice.setStabEnabled(enableStab);
        }
        return null;
    }
}
