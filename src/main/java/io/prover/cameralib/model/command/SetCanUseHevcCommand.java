/*
 * Forwards whether HEVC may be used to the processor's video recorder holder and returns no
 * promise. The flag only affects what that holder does later.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;

public class SetCanUseHevcCommand extends CameraCommand {

    private final boolean canUseHevc;

    public SetCanUseHevcCommand(CameraControls controls, boolean canUseHevc) {
        super(controls);
        this.canUseHevc = canUseHevc;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) throws Exception {
        processor.getVideoRecorderHolder().setCanUseHevc(canUseHevc);
        return null;
    }
}
