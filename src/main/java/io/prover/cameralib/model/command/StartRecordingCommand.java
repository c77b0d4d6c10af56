/*
 * Starts video recording on a running preview, retrying the whole start sequence on the worker
 * handler when it throws. Each attempt first makes sure the render handler has a ready recorder
 * target, replacing a not-ready one with a new file. It then starts recording and notifies the
 * controls with the session config and output file. The result is no promise when the first
 * attempt succeeds synchronously. Otherwise it is a promise that a later retry finishes, or that
 * fails when the retries run out.
 */
package io.prover.cameralib.model.command;

import android.os.Environment;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.util.FileUtil;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.io.File;

public class StartRecordingCommand<S extends SurfacesHolderBase> extends CameraCommand<S>
{
    protected final CameraControls<S> controls;

    public StartRecordingCommand(CameraControls<S> controls) {
        super(controls);
        this.controls = controls;
    }

    @Override
    public CommandPromise doCommand(final CameraCommandProcessor<S> processor) {
        // Preconditions: the preview must be running and the surfaces holder must have a session
        // config. Either failure throws instead of returning a failed promise.
        if (!processor.isPreviewRunning()) {
            throw new IllegalStateException("Preview not running. Should start preview before start recording");
        }
        final CameraSessionConfig cameraSessionConfig = processor.getSurfacesHolder().getSessionConfig();
        if (cameraSessionConfig == null) {
            throw new NullPointerException("CameraSessionConfig should be not null here");
        }

        logd("Starting video recording");
        final CommandPromise promise = new CommandPromise(processor.workerHandler);

        // A budget of 4 with a 1000 ms delay allows up to five attempts over about four seconds
        // before the promise fails.
        RetryableRun retryableRun = new RetryableRun(processor.workerHandler, promise, 4, 1000, () -> {
            ensureHasVideoOutput(processor, cameraSessionConfig);

            if (!processor.getSurfacesHolder().startVideoRecoding()) {
                throw new RuntimeException("Failed to start video recording");
            }
            final IVideoFileOutput recorderTarget = processor.getSurfacesHolder().renderHandler().getRecorderTarget();

            controls.notifyRecordingStart(cameraSessionConfig, recorderTarget.getOutputFile());

            controls.postCheckEstimate(null, 1000);
        });
        retryableRun.run();
        // isDoneOk is true only if the synchronous first attempt succeeded; the promise is then
        // already finished and is not returned.
        return retryableRun.isDoneOk() ? null : promise;
    }

    /**
     * With no render handler nothing is done. An existing ready target is reused. One that exists
     * but is not ready is cancelled and replaced by a new output in a folder named after the app
     * package under DCIM, so a retry does not keep using it.
     */
    protected void ensureHasVideoOutput(CameraCommandProcessor<S> processor, CameraSessionConfig cameraSessionConfig) throws Exception {
        RenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
        if (renderHandler == null) {
            return;
        }
        IVideoFileOutput recorderTarget = renderHandler.getRecorderTarget();
        if (recorderTarget != null && recorderTarget.isReady()) {
            return;
        }
        if (recorderTarget != null) {
            recorderTarget.cancel();
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), controls.getActivity().getPackageName());
        File file = FileUtil.findSuitableFileName(new File(dir, "temp.mp4"));

        OldOutputReleasedHandler releasedHandler = new OldOutputReleasedHandler<>(processor, controls);

        renderHandler.setRecorderTarget(processor.createVideoOutput(cameraSessionConfig, file), releasedHandler);
    }

    @Override
    public int updateState(int state) {
        // Always sets RECORDING.
        return CameraCommandProcessor.CameraState.RECORDING;
    }

}
