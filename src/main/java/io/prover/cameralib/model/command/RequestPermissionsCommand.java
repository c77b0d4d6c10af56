/*
 * Asks for camera, audio-recording and external-storage write permissions through RxPermissions.
 * Its promise settles only once the user answers. A grant finishes the promise and then tells the
 * controls. A refusal fails it with UserRejectedPermissionsException.
 */
package io.prover.cameralib.model.command;

import android.Manifest;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.exception.UserRejectedPermissionsException;
import io.reactivex.Observable;

public class RequestPermissionsCommand extends CameraCommand
{
    private final CameraControls controls;

    public RequestPermissionsCommand(CameraControls controls) {
        super(controls);
        this.controls = controls;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) {
        logd("Requesting camera permissions");

        final CommandPromise promise = new CommandPromise(processor.workerHandler);

        RxPermissions permissions = controls.getRxPermissions();
        // The single dummy item only triggers the request; ensure turns it into one Boolean that
        // is true only when all three permissions are granted.
        Observable.just("")
                .compose(permissions.ensure(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                .subscribe((Boolean b) -> {
                    logd("Done request camera permissions: " + b);
                    if (b) {
                        // The promise finishes before the controls are notified, so their
                        // listeners already see the command as done.
                        promise.notifyDone();
                        controls.notifyGotPermissions();
                    } else {
                        promise.notifyError(new UserRejectedPermissionsException());
                    }
                });
        return promise;
    }

    @Override
    public int updateState(int state) {
        // Raises the state to at least GOT_PERMISSIONS. StartPreviewCommand asks for permissions
        // only while the processor state is below GOT_PERMISSIONS.
        return state <= CameraCommandProcessor.CameraState.GOT_PERMISSIONS ? CameraCommandProcessor.CameraState.GOT_PERMISSIONS : state;
    }
}
