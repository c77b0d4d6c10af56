/*
 * Starts video recording on a holder whose preview is already running, wrapping the start in a
 * RetryableRun. Once recording starts, it reports the session config, capture size and output file
 * back to the controls. The two checks up front throw before any promise exists, so those failures
 * come straight out of doCommand rather than going through the retry.
 */
package io.prover.cameralib.commands;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.CameraSessionConfigProver;
import io.prover.cameralib.SurfaceHolderProver;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CommandPromise;
import io.prover.cameralib.model.command.RetryableRun;
import io.prover.cameralib.model.command.StartRecordingCommand;

public class ProverStartRecorderCommand extends StartRecordingCommand<SurfaceHolderProver> {
    public ProverStartRecorderCommand(CameraControls<SurfaceHolderProver> controls) {
        super(controls);
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<SurfaceHolderProver> processor) {
        if (!processor.isPreviewRunning()) {
            throw new IllegalStateException("Preview not running. Should start preview before start recording");
        }

        // Read once outside the lambda, so every attempt builds its reported config from this same
        // snapshot.
        CameraSessionConfig currentSessionConfig = processor.getSurfacesHolder().getSessionConfig();
        if (currentSessionConfig == null) {
            throw new NullPointerException("CameraSessionConfig should be not null here");
        }

        logd("Starting video recording");

        CommandPromise promise = new CommandPromise(processor.workerHandler);

        RetryableRun r = new RetryableRun(processor.workerHandler, promise, 4, 1000L, () -> {
            ensureHasVideoOutput(processor, currentSessionConfig);
            boolean started;
            started = processor.getSurfacesHolder().startVideoRecoding();
            // The lambda returns nothing, so throwing is the only way this attempt can report a
            // failed start to RetryableRun.
            if (!started) {
                throw new RuntimeException("Failed to start video recording");
            } else {
                Size captureSize = processor.getSurfacesHolder().getCaptureSize();

                IVideoFileOutput output = processor.getSurfacesHolder().renderHandler().getRecorderTarget();

                // Wraps the generic session config together with the capture size read after
                // recording started.
                CameraSessionConfigProver sessionConfig = new CameraSessionConfigProver(currentSessionConfig, captureSize);
                controls.notifyRecordingStart(sessionConfig, output.getOutputFile());
                controls.postCheckEstimate(null, 1000);
            }
        });
        r.run();

        // Null means the first run already finished ok, so the caller has nothing to wait for;
        // otherwise the caller gets the promise that was handed to the RetryableRun.
        return r.isDoneOk() ? null : promise;
    }
}
