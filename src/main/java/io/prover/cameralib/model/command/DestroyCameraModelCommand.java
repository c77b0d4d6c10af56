/*
 * Final command of processor shutdown: its prerequisites stop a recording and then stop the
 * preview or close the camera, and doCommand then shuts the camera thread down. The state becomes
 * DESTROYED.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.util.ArrayList;
import java.util.List;

public class DestroyCameraModelCommand<S extends SurfacesHolderBase> extends CameraCommand<S> {
    DestroyCameraModelCommand(CameraControls<S> controls) {
        super(controls);
    }

    @Override
    public List<CameraCommand<S>> createPrerequisites(CameraCommandProcessor<S> processor) {
        List<CameraCommand<S>> prerequisites = new ArrayList<>(5);
        if (processor.isRecording()) {
            prerequisites.add(new StopRecordingCommand<>(controls, null, false, 0, false));
        }
        // At most one of the two is added: a running preview, state 6 or above, is stopped;
        // otherwise an open device is closed directly.
        if (processor.isPreviewRunning()) {
            prerequisites.add(new StopPreviewCommand<>(controls, true));
        } else if (processor.getCameraDevice() != null) {
            prerequisites.add(new CloseCameraCommand<>(controls, true));
        }

        return prerequisites.size() == 0 ? null : prerequisites;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<S> processor) {
        logd("Destroying camera processor");
        // Removes pending messages and quits the camera thread's looper, so nothing queued after
        // this command runs.
        processor.doDestroy();
        logd("Camera processor destroyed");
        return null;
    }

    @Override
    public int updateState(int prevState) {
        return CameraCommandProcessor.CameraState.DESTROYED;
    }
}
