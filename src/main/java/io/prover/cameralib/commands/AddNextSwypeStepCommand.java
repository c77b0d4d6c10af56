/*
 * Queues one swype step, a direction plus a maximum duration, onto the current render handler when
 * the command processor runs it. If there is no handler at that point, the step is silently
 * dropped.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class AddNextSwypeStepCommand extends CameraCommand<SurfaceHolderProver> {

    /**
     * Both values are passed through unchanged, and no range is checked here.
     */
    private final int direction;
    private final int maxDuration;

    public AddNextSwypeStepCommand(CameraControls<SurfaceHolderProver> controls, int direction, int maxDuration) {
        super(controls);
        this.direction = direction;
        this.maxDuration = maxDuration;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        ProverRenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler != null) {
            renderHandler.addNextSwypeStep(direction, maxDuration);
        }
        // A null result means the command completes synchronously, with no promise to wait on.
        return null;
    }
}
