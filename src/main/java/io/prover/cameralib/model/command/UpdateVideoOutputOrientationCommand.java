/*
 * Re-fits the idle video output to a new session config. doCommand does nothing while recording or
 * when no render handler exists; otherwise it clears the recorder target and returns the promise
 * of an UpdateOutputOrientation callback. Once the render side releases the output, the callback
 * runs on the processor's worker handler. If the output's size already matches the session's video
 * size, it reattaches that same output; otherwise it asks the recorder holder to recreate it for
 * the session and attaches the new one. The promise completes when the target is set, or with an
 * error.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.exception.BadVideoRecorderTargetException;
import io.prover.cameralib.exception.ErrorPreparingVideoRecorder;
import io.prover.cameralib.gl.IVideoOutputReleasedCallback;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.view.SurfacesHolderBase;

public class UpdateVideoOutputOrientationCommand<S extends SurfacesHolderBase> extends CameraCommand<S> {

    private final CameraSessionConfig sessionConfig;

    public UpdateVideoOutputOrientationCommand(CameraControls<S> host, CameraSessionConfig sessionConfig) {
        super(host);
        this.sessionConfig = sessionConfig;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<S> processor) throws Exception {
        final S surfacesHolder = processor.getSurfacesHolder();

        final RenderHandler handler = surfacesHolder.renderHandler();
        if (surfacesHolder.isRecording() || handler == null)
            return null;

        UpdateOutputOrientation updateOutput = new UpdateOutputOrientation(processor, handler);
        handler.clearRecorderTarget(updateOutput);
        return updateOutput.promise;
    }

    private class UpdateOutputOrientation implements IVideoOutputReleasedCallback {
        private final CommandPromise promise;
        private final CameraCommandProcessor processor;
        private final RenderHandler handler;

        public UpdateOutputOrientation(CameraCommandProcessor processor, RenderHandler handler) {
            this.promise = new CommandPromise(processor.workerHandler);
            this.processor = processor;
            this.handler = handler;
        }

        @Override
        public void onRecorderReleased(final IVideoFileOutput videoOutput) {
            processor.workerHandler.post(() -> updateOutput(videoOutput));
        }

        private void updateOutput(IVideoFileOutput videoOutput) {
            // A size mismatch, or no output at all, means the old output cannot be reused as it
            // is.
            if (videoOutput == null || !videoOutput.getSize()
                    .equals(sessionConfig.videoSize)) {
                // Only a VideoRecorderOutput can be recreated; other outputs, and null, leave the
                // render handler without a target and simply complete.
                if (videoOutput instanceof VideoRecorderOutput) {
                    VideoRecorderOutput oldOutput = (VideoRecorderOutput) videoOutput;
                    try {
                        VideoRecorderOutput newOutput = processor.getVideoRecorderHolder()
                                .recreateForSession(oldOutput, sessionConfig);
                        // A null result from recreateForSession is reported as
                        // ErrorPreparingVideoRecorder for this session config.
                        if (newOutput != null) {
                            handler.setRecorderTarget(newOutput,
                                (output) -> promise.notifyDone());
                        } else {
                            promise.notifyError(new ErrorPreparingVideoRecorder(sessionConfig));
                        }
                    } catch (Exception e) {
                        promise.notifyError(e);
                    }
                } else {
                    promise.notifyDone();
                }
                return;
            }

            // The sizes match, so the released output is put back unchanged.
            try {
                handler.setRecorderTarget(videoOutput, (output) -> {
                    promise.notifyDone();
                });
            } catch (BadVideoRecorderTargetException e) {
                promise.notifyError(e);
            }
        }
    }
}
