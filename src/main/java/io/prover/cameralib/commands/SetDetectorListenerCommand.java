/*
 * Installs a detector listener on the surfaces holder when the command processor runs it. It
 * returns null, so the command finishes synchronously.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;
import io.prover.swypeid.detector.IDetectorListener;

public class SetDetectorListenerCommand extends CameraCommand<SurfaceHolderProver> {

    /**
     * Held as given; a null listener is passed to the holder unchanged.
     */
    private final IDetectorListener listener;

    public SetDetectorListenerCommand(CameraControls<SurfaceHolderProver> controls,
                                      IDetectorListener listener) {
        super(controls);
        this.listener = listener;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) throws Exception {
        // Exceptions from the holder propagate, since doCommand declares throws Exception.
        processor.getSurfacesHolder().setDetectorListener(this.listener);
        return null;
    }
}
