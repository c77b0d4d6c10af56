/*
 * Tells the current render handler how many detector frames to capture when the command processor
 * runs this command. If the holder has no render handler at that moment, the request is skipped.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class CaptureDetectorFramesCommand extends CameraCommand<SurfaceHolderProver> {

    /**
     * Passed on as is; zero or negative counts are not filtered here.
     */
    private final int frames;

    public CaptureDetectorFramesCommand(CameraControls<SurfaceHolderProver> controls,
                                        int frames) {
        super(controls);
        this.frames = frames;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        ProverRenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler != null) {
            renderHandler.setCaptureDetectorFrames(frames);
        }
        // Returns null, so the processor treats the command as already complete.
        return null;
    }
}
