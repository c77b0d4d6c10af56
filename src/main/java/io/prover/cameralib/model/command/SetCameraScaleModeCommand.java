/*
 * Passes a scale mode straight to the processor's surfaces holder and returns no promise. The int
 * is not checked here, so any range rule belongs to the holder.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.view.SurfacesHolderBase;

public class SetCameraScaleModeCommand extends CameraCommand {

    private final int scaleMode;

    public SetCameraScaleModeCommand(CameraControls controls, int scaleMode) {
        super(controls);
        this.scaleMode = scaleMode;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) throws Exception {
        SurfacesHolderBase surfacesHolder = processor.getSurfacesHolder();
        surfacesHolder.setCameraScaleMode(scaleMode);
        return null;
    }
}
