/*
 * Closes the processor's camera device, first stopping a recording in progress, and completes
 * through a promise once the device reports that it has closed. Afterwards the state is always set
 * to GOT_PERMISSIONS, and the processor's onCommandDone clears its device reference when this
 * command completes.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.util.ArrayList;
import java.util.List;

public class CloseCameraCommand<S extends SurfacesHolderBase> extends CameraCommand<S> {
    private final boolean forceKillSession;

    public CloseCameraCommand(CameraControls<S> controls, boolean forceKillSession) {
        super(controls);
        this.forceKillSession = forceKillSession;
    }

    @Override
    public List<CameraCommand<S>> createPrerequisites(CameraCommandProcessor processor) {
        List<CameraCommand<S>> prerequisites = new ArrayList<>(4);
        // The processor runs the stop-recording command before this one, then asks for
        // prerequisites again; when recording is over the list is empty and null is returned.
        if (processor.isRecording()) {
            prerequisites.add(new StopRecordingCommand<>(controls, null, false, 0, false));
        }

        return prerequisites.size() == 0 ? null : prerequisites;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        MyCameraDevice cameraDevice = processor.getCameraDevice();
        // With no device the command finishes at once, and the state still becomes
        // GOT_PERMISSIONS.
        if (cameraDevice == null) {
            return null;
        }
        logd("Closing camera: " + cameraDevice.camera2Config.cameraId);

        final CommandPromise promise = new CommandPromise(processor.workerHandler);

        // Listeners are installed before closeCameraOnly so they are in place when the device
        // reports its closure or an error.
        cameraDevice.setClosedListener(runCamera -> {
            logd("Camera closed: " + cameraDevice.camera2Config.cameraId);
            promise.notifyDone();
        }).setErrorListener((runCamera, cameraError) -> {
            // The error is posted to the worker handler and reaches the processor's error path
            // through the promise.
            promise.postNotifyError(cameraError);
        });

        cameraDevice.closeCameraOnly();
        return promise;
    }

    @Override
    public int updateState(int prevState) {
        return CameraCommandProcessor.CameraState.GOT_PERMISSIONS;
    }
}
