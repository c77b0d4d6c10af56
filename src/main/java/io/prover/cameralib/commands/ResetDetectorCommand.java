/*
 * Asks the current render handler to reset the detector, with a flag saying whether the swype code
 * is reset too. The request is skipped if the holder has no render handler when the command runs.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class ResetDetectorCommand extends CameraCommand<SurfaceHolderProver> {

    private final boolean resetSwypeCode;

    public ResetDetectorCommand(CameraControls<SurfaceHolderProver> controls,
                                boolean resetSwypeCode) {
        super(controls);
        this.resetSwypeCode = resetSwypeCode;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        ProverRenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler != null) {
            renderHandler.postResetDetector(resetSwypeCode);
        }
        // Returns null, so the command counts as done as soon as postResetDetector returns.
        return null;
    }
}
