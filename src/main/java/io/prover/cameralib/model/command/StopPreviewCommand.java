/*
 * Stops the preview. Prerequisites stop any recording and then close the camera. doCommand stops
 * the renderer and tells the controls the preview stopped. The output the renderer releases is
 * cancelled on the worker handler and reported to the processor, to the output's own released
 * callback and to the controls.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.model.IVideoRecorderReleasedCallback;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StopPreviewCommand<S extends SurfacesHolderBase> extends CameraCommand<S>
{
    private final boolean forceKillSession;
    private final File renameRecordingResultTo;

    public StopPreviewCommand(CameraControls<S> controls, boolean forceKillSession) {
        super(controls);
        this.forceKillSession = forceKillSession;
        this.renameRecordingResultTo = null;
    }

    public StopPreviewCommand(CameraControls<S> controls, File renameRecordingResultTo, boolean forceKillSession) {
        super(controls);
        this.renameRecordingResultTo = renameRecordingResultTo;
        this.forceKillSession = forceKillSession;
    }

    @Override
    public List<CameraCommand<S>> createPrerequisites(CameraCommandProcessor<S> processor) {
        List<CameraCommand<S>> commands = new ArrayList<>(4);
        // Recording is stopped before the camera closes, and the rename target from the
        // constructor is passed along. Returns null when neither step is needed.
        if (processor.isRecording()) {
            commands.add(new StopRecordingCommand(controls, renameRecordingResultTo, false, 0, false));
        }
        if (processor.getCameraDevice() != null) {
            commands.add(new CloseCameraCommand(controls, forceKillSession));
        }
        return commands.size() <= 0 ? null : commands;
    }

    @Override
    public CommandPromise doCommand(final CameraCommandProcessor<S> processor) {
        logd("Stopping preview");

        // The release callback may run on another thread, so its work is posted to the worker
        // handler.
        processor.getSurfacesHolder().stopRenderer(oldOutput -> {
            processor.workerHandler.post(() -> {
                if (oldOutput != null) {
                    oldOutput.cancel();
                    processor.onRecordTargetReleased(oldOutput);
                    IVideoRecorderReleasedCallback callback = oldOutput.getReleasedCallback();
                    if (callback != null) {
                        callback.onVideoRecorderReleased(oldOutput, 0, 0);
                    }
                    // Skips the controls when they are the output's own callback, so they are not
                    // told twice. Zeros are passed as the two numeric values.
                    if (callback != controls && controls != null) {
                        controls.onVideoRecorderReleased(oldOutput, 0, 0);
                    }
                }
            });
        });


        final CameraControls<S> controls = this.controls;
        // notifyPreviewStop runs right away, without waiting for the renderer's release callback.
        if (controls != null) {
            controls.notifyPreviewStop();
        }
        logd("Preview stopped");
        return null;
    }

    @Override
    public int updateState(int state) {
        // Always sets GOT_PERMISSIONS.
        return CameraCommandProcessor.CameraState.GOT_PERMISSIONS;
    }

}
