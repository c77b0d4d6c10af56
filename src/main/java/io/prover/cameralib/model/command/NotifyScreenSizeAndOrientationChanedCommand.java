/*
 * Forwards a screen size and orientation change to the processor's surfaces holder from the camera
 * thread, finishing at once by returning null.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;

public class NotifyScreenSizeAndOrientationChanedCommand extends CameraCommand {

    public NotifyScreenSizeAndOrientationChanedCommand(CameraControls controls) {
        super(controls);
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) throws Exception {
        processor.getSurfacesHolder().notifyScreenSizeAndOrientationChaned();
        return null;
    }
}
