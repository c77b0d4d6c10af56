/*
 * Hands a capture size and capture mode to the surfaces holder when the command processor runs it,
 * and completes at once with a null promise.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetCaptureSizeCommand extends CameraCommand<SurfaceHolderProver> {
    private final Size captureSize;
    private final int captureMode;

    public SetCaptureSizeCommand(CameraControlsProver controls, Size captureSize, int captureMode) {
        super(controls);
        this.captureMode = captureMode;
        this.captureSize = captureSize;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        // Both go in one call, so size and mode change together; neither is validated here.
        processor.getSurfacesHolder().setCaptureSize(captureSize, captureMode);
        return null;
    }
}
