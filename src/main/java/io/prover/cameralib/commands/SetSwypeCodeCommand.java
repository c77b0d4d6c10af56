/*
 * Hands a swype code to the current render handler through postSetSwypeCode when the command
 * processor runs it. If the holder has no render handler then, the code is not applied and the
 * command still completes with a null promise.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;
import io.prover.swypeid.model.ISwypeCode;

public class SetSwypeCodeCommand extends CameraCommand<SurfaceHolderProver> {

    /**
     * Stored as given and passed on unchanged.
     */
    private final ISwypeCode swypeCode;

    public SetSwypeCodeCommand(CameraControls<SurfaceHolderProver> controls,
                               ISwypeCode swypeCode) {
        super(controls);
        this.swypeCode = swypeCode;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        ProverRenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler != null) {
            renderHandler.postSetSwypeCode(swypeCode);
        }
        return null;
    }
}
