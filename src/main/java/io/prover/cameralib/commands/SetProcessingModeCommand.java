/*
 * Switches the surfaces holder's processing mode: whether frames are rendered to the recorder and
 * whether frames are captured. Before it runs, createPrerequisites compares the wanted recorder
 * use with the processor's state. When the two disagree, it returns a start-recording or
 * stop-recording command as a prerequisite. doCommand then applies the mode through a
 * RetryableRun.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControlsProver;
import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;
import io.prover.cameralib.model.command.RetryableRun;
import io.prover.cameralib.model.command.StartRecordingCommand;
import io.prover.cameralib.model.command.StopRecordingCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetProcessingModeCommand extends CameraCommand<SurfaceHolderProver> {
    /**
     * Shadows the inherited controls field with the concrete CameraControlsProver type, and the
     * recording prerequisites are built from it.
     */
    private final CameraControlsProver controls;
    private final boolean renderToRecorder;
    private final boolean captureFrames;
    private final boolean continuePreview;
    /**
     * Used only when a stop-recording prerequisite is created.
     */
    private final File renameTo;

    public SetProcessingModeCommand(CameraControlsProver controls, File renameTo, boolean renderToRecorder, boolean captureFrames, boolean continuePreview) {
        super(controls);
        this.controls = controls;
        this.renderToRecorder = renderToRecorder;
        this.captureFrames = captureFrames;
        this.continuePreview = continuePreview;
        this.renameTo = renameTo;
    }

    @Override
    public List<CameraCommand<SurfaceHolderProver>> createPrerequisites(CameraCommandProcessor<SurfaceHolderProver> processor) {
        // Example: renderToRecorder true while the state is not RECORDING gives a single
        // StartRecordingCommand. True while RECORDING, or false while not RECORDING, falls through
        // to the base prerequisites.
        if (renderToRecorder && processor.getState() != CameraCommandProcessor.CameraState.RECORDING) {
            List<CameraCommand<SurfaceHolderProver>> prerequisites = new ArrayList<>(1);
            prerequisites.add(new StartRecordingCommand<>(controls));
            return prerequisites;
        } else if (!renderToRecorder && processor.getState() == CameraCommandProcessor.CameraState.RECORDING) {
            List<CameraCommand<SurfaceHolderProver>> prerequisites = new ArrayList<>(1);
            // continuePreview fills two argument slots of the stop command, and the stop reason
            // here is always REGULLAR.
            prerequisites.add(new StopRecordingCommand<>(controls, renameTo, continuePreview, ICameraControls2.StopReason.REGULLAR, continuePreview));
            return prerequisites;
        } else {
            return super.createPrerequisites(processor);
        }
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        CommandPromise promise = new CommandPromise(processor.workerHandler);

        // captured once so every retry works on the same holder
        final SurfaceHolderProver surfacesHolder = processor.getSurfacesHolder();

        RetryableRun r = new RetryableRun(processor.workerHandler, promise, 4, 1000L, () -> {surfacesHolder.setProcessingMode(renderToRecorder, captureFrames);});
        r.run();

        return r.isDoneOk() ? null : promise;
    }
}
