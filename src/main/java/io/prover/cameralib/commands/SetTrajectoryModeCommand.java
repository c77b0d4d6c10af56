/*
 * Sets the trajectory mode and whether yellow circles are shown, passing both to the surfaces
 * holder in one call when the command processor runs it.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetTrajectoryModeCommand extends CameraCommand<SurfaceHolderProver> {

    private final boolean showYellowCircles;

    /**
     * An int mode passed through without range checks; the holder is what receives and uses the
     * value.
     */
    private final int trajectoryMode;

    public SetTrajectoryModeCommand(CameraControlsProver controls, int trajectoryMode, boolean showYellowCircles) {
        super(controls);
        this.trajectoryMode = trajectoryMode;
        this.showYellowCircles = showYellowCircles;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        processor.getSurfacesHolder().setTrajectoryMode(trajectoryMode, showYellowCircles);
        return null;
    }
}
