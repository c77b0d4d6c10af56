/*
 * Applies an alpha value to the surfaces holder when the command processor runs it, and completes
 * at once.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetCameraAlphaCommand extends CameraCommand<SurfaceHolderProver> {
    private final float alpha;

    public SetCameraAlphaCommand(CameraControlsProver controls, float alpha) {
        super(controls);
        this.alpha = alpha;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        // The value goes to the holder directly rather than to its render handler, and alpha gets
        // no range check.
        processor.getSurfacesHolder().setAlpha(alpha);
        return null;
    }
}
