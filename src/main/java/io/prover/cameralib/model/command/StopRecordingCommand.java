/*
 * Stops an active recording and finalizes its file through the render pipeline. doCommand picks
 * the final file name, then asks the RenderHandler to clear its recorder target, passing a
 * FinishVideoCallback whose promise becomes the command's result. When the render side releases
 * the output, the callback moves onto the processor's worker handler, where it renames, finishes
 * and media-scans the file and notifies listeners. If a session config was captured, it then
 * attaches a fresh temporary recorder target before the promise completes. The state field records
 * how far this sequence has advanced.
 */
package io.prover.cameralib.model.command;

import android.media.MediaRecorder;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.CameraUtil;
import io.prover.cameralib.gl.IVideoOutputReleasedCallback;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.IVideoRecorderReleasedCallback;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.util.FileUtil;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.io.File;

public class StopRecordingCommand<S extends SurfacesHolderBase> extends CameraCommand<S> {

    /**
     * Progress marker written at each step: positive values track the stage reached, and negative
     * values mark which path completed the promise.
     */
    int state = 0;

    private final File renameTo;
    private final boolean continuePreview;
    private final int stopReason;
    private final boolean beReadyForRecording;

    public StopRecordingCommand(CameraControls<S> host, File renameTo,
                                boolean continuePreview, int stopReason,
                                boolean beReadyForRecording) {
        super(host);
        this.renameTo = renameTo;
        this.continuePreview = continuePreview;
        this.stopReason = stopReason;
        this.beReadyForRecording = beReadyForRecording;
    }

    private CameraSessionConfig sessionConfig;

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        state = 1;
        // A null result means there is no promise to wait on; the same happens below when no
        // render handler exists.
        if (!processor.isRecording()) {
            // if we doesn't process recording, can't stop it
            return null;
        }

        logd("Stopping recorder, rename output to: %s", renameTo == null ? "none" : renameTo.getPath());

        final SurfacesHolderBase surfacesHolder = processor.getSurfacesHolder();

        // A session config is kept only when preview continues, controls exist and the caller
        // wants to stay ready for recording; it later decides whether a new temporary recorder
        // target is attached after the file is finished.
        if (continuePreview && controls != null && beReadyForRecording) {
            sessionConfig = surfacesHolder.getSessionConfig();
        }

        final RenderHandler handler = surfacesHolder.renderHandler();
        if (handler == null) return null;

        File finalFilename = renameTo;
        // Without an explicit name, a timestamped MPEG-4 output path is generated, and if that
        // file already exists FileUtil picks an alternative name; with no controls the name stays
        // null and no rename is requested later.
        if (finalFilename == null && controls != null) {
            finalFilename = CameraUtil.getOutputMediaFile(MediaRecorder.OutputFormat.MPEG_4,
                    controls.getActivity(), System.currentTimeMillis());

            if (finalFilename != null && finalFilename.exists())
                finalFilename = FileUtil.findSuitableFileName(finalFilename);
        }

        state = 2;

        FinishVideoCallback callback = new FinishVideoCallback(processor,
                controls, finalFilename, sessionConfig, stopReason);
        // Clearing the target releases the recorder asynchronously; the remaining work continues
        // in FinishVideoCallback.onRecorderReleased.
        handler.clearRecorderTarget(callback);

        state = 3;

        return callback.getPromise();
    }

    /**
     * Reports PREVIEW whatever the previous state was.
     */
    @Override
    public int updateState(int oldState) {
        return CameraCommandProcessor.CameraState.PREVIEW;
    }

    /**
     * Completes the stop once the render side has let go of the video output; it owns the promise
     * returned by doCommand, which is bound to the processor's worker handler.
     */
    public class FinishVideoCallback implements IVideoOutputReleasedCallback {
        private final CameraCommandProcessor processor;
        private final CameraControls host;
        private final CommandPromise promise;
        private final File finalFilename;
        private final CameraSessionConfig cameraSessionConfig;
        private final int stopReason;

        public FinishVideoCallback(CameraCommandProcessor processor,
                                   CameraControls host, File finalFilename,
                                   CameraSessionConfig cameraSessionConfig, int stopReason) {
            this.processor = processor;
            this.host = host;
            this.promise = new CommandPromise(processor.workerHandler);
            this.finalFilename = finalFilename;
            this.cameraSessionConfig = cameraSessionConfig;
            this.stopReason = stopReason;
        }

        @Override
        public void onRecorderReleased(final IVideoFileOutput videoOutput) {
            state = 4;
            // Only a VideoRecorderOutput has a file to finish; anything else, including null,
            // completes the promise at once. The finishing work is posted to the worker handler
            // rather than run on the calling thread.
            if (videoOutput instanceof VideoRecorderOutput) {
                processor.workerHandler.post(() -> {
                    finishRecording((VideoRecorderOutput) videoOutput);
                });
            } else {
                state = -1;
                promise.notifyDone();
            }
        }

        private void finishRecording(IVideoFileOutput videoOutput) {
            state = 5;
            // Read before the rename is set, so that its parent directory can hold the next
            // temporary file.
            File outputFile = videoOutput.getOutputFile();

            // The rename target is set before finish, so the finished file ends up under
            // finalFilename.
            if (finalFilename != null)
                videoOutput.setRenameTo(finalFilename);

            videoOutput.finish();
            videoOutput.cancel();

            if (host != null) {
                videoOutput.scanOutputFileIfExists(host.getActivity());
            }
            state = 6;
            IVideoRecorderReleasedCallback callback = videoOutput.getReleasedCallback();
            if (callback != null)
                callback.onVideoRecorderReleased(videoOutput,
                        2, stopReason);

            // The host is told separately unless it is itself the registered released callback, so
            // it is not notified twice.
            if (callback != host && host != null)
                host.onVideoRecorderReleased(videoOutput,
                        2, stopReason);

            // don't continue recording
            state = 7;
            // Without a captured session config or a host, the command ends here; otherwise a new
            // recorder target must be in place before the promise completes.
            if (cameraSessionConfig == null || host == null) {
                promise.notifyDone();
                state = -2;
            } else {
                setNewTarget(outputFile.getParentFile());
            }

        }


        /**
         * Creates a video output for the saved session config on a free temp.mp4 name in tmpDir
         * and attaches it. The promise completes from the target-set callback, or with the error
         * if creation or attachment throws.
         */
        private void setNewTarget(File tmpDir) {
            state = 8;

            final SurfacesHolderBase surfacesHolder = processor
                    .getSurfacesHolder();
            final RenderHandler handler = surfacesHolder.renderHandler();
            if (handler == null) {
                promise.notifyDone();
                state = -3;
                return;
            }

            state = 9;
            File tempVideoFile = FileUtil
                    .findSuitableFileName(new File(tmpDir, "temp.mp4"));

            try {
                handler.setRecorderTarget(processor.createVideoOutput(cameraSessionConfig, tempVideoFile),
                        (videoOutput1) -> {
                            state = -4;
                            promise.notifyDone();
                        });

            } catch (Exception e) {
                promise.notifyError(e);
            }
        }

        public CommandPromise getPromise() {
            return promise;
        }
    }
}
