/*
 * Sets whether the trajectory is inverted on the X and Y axes, handing both flags to the surfaces
 * holder in one call and completing at once.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetInvertTrajectoryCommand extends CameraCommand<SurfaceHolderProver> {

    private final boolean invertX;

    private final boolean invertY;

    public SetInvertTrajectoryCommand(CameraControlsProver controls, boolean invertX, boolean invertY) {
        super(controls);
        this.invertX = invertX;
        this.invertY = invertY;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        // Both axes are set together, so one cannot be changed without restating the other.
        processor.getSurfacesHolder().setInvertTrajectory(invertX, invertY);
        return null;
    }
}
