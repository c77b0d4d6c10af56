/*
 * Turns camera fading on or off in the current render handler when the command processor runs it.
 * If there is no render handler at that moment, the setting is dropped and the command still
 * completes.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;

public class SetFadeCameraCommand extends CameraCommand<SurfaceHolderProver> {

    private final boolean fade;

    public SetFadeCameraCommand(CameraControlsProver controls, boolean fade) {
        super(controls);
        this.fade = fade;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        ProverRenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler != null) {
            renderHandler.setFadeCamera(fade);
        }
        // A null result means there is no promise to wait on.
        return null;
    }
}
