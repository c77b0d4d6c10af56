/*
 * Sets the surfaces holder's background color when the command processor runs it, and finishes
 * synchronously.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetCameraBackgroundColorCommand extends CameraCommand<SurfaceHolderProver> {

    /**
     * Passed through unchanged; no format or range is checked here.
     */
    private final int color;

    public SetCameraBackgroundColorCommand(CameraControlsProver controls, int color) {
        super(controls);
        this.color = color;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) throws Exception {
        // Any exception the holder throws propagates out of doCommand, which declares throws
        // Exception.
        processor.getSurfacesHolder().setBackgroundColor(color);
        return null;
    }
}
