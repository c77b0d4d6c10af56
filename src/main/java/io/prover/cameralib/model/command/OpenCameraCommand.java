/*
 * Opens a camera device for the processor, picking the default camera when none was given, and
 * does nothing when the processor already holds a device for that camera. doCommand builds a
 * MyCameraDevice, attaches its listeners and starts the open. It returns a promise that the open
 * listener completes. Errors before the open succeeds are retried on the worker handler a few
 * times and then fail the promise. Once open, the device's error and disconnect events go to the
 * processor.
 */
package io.prover.cameralib.model.command;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.CameraConfigs;
import io.prover.cameralib.camera2.MyCameraDevice;

public class OpenCameraCommand extends CameraCommand
{
    private final CameraControls controls;
    private CameraInfo camera;
    private MyCameraDevice cameraDevice;
    /**
     * Volatile because doCommand assigns it, but the device listeners and the delayed retry read
     * it later.
     */
    private volatile CommandPromise promise;
    /**
     * Counts reopen attempts made after errors. It starts at zero for each command instance.
     */
    private int retryCount;

    public OpenCameraCommand(CameraControls controls, CameraInfo camera) {
        super(controls);
        this.controls = controls;
        this.camera = camera;
    }

    @Override
    public CommandPromise doCommand(final CameraCommandProcessor processor) throws Exception {
        logd("Opening camera: " + (camera == null ? "default" : camera.cameraId));
        MyCameraDevice cameraDevice = processor.getCameraDevice();
        // Ends early with no promise: the requested camera is already the processor's device, so
        // it is not reopened.
        if (cameraDevice != null && cameraDevice.camera2Config.cameraInfo.equals(camera)) {
            return null;
        }

        promise = new CommandPromise(processor.workerHandler);

        CameraManager manager = (CameraManager) controls.getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (camera == null) {
                // A null camera is replaced here, so once doCommand has run, getCamera reports the
                // camera actually opened.
                camera = CameraConfigs.INSTANCE.getDefaultCamera(manager);
            }
            this.cameraDevice = new MyCameraDevice(processor.foregroundHandler, manager, camera)
                    .setOpenListener(device -> {
                logd("Camera open:" + device.camera2Config.cameraId);
                // After the open succeeds, this command's retry and disconnect handlers are
                // swapped for the processor's, so later failures of a working device are not
                // treated as failed opens.
                device.setOpenListener(null);
                device.setErrorListener(processor::onCameraError);
                device.setDisconnectedListener(processor::onCameraDisconnected);
                promise.notifyDone();
                controls.notifyCameraOpen(device.camera2Config.cameraInfo);

            }).setErrorListener((device, err) -> {
                if (cancelled) {
                    return;
                }

                // retry opening a few times before giving up
                if (retryCount >= 3) {
                    promise.notifyError(err);
                } else {
                    retryCount++;
                    processor.workerHandler.postDelayed(() -> {
                        try {
                            this.cameraDevice.open();
                        } catch (Exception e) {
                            promise.notifyError(e);
                        }
                    }, 500);
                }

            }).setClosedListener(processor::onCameraClosed).setDisconnectedListener(device -> {
                promise.notifyError(new RuntimeException("Camera disconnected"));
            }).open();

        } catch (NullPointerException e) { // Currently an NPE is thrown when the Camera2API is used but not supported on the device this code runs.
            Log.e("CameraCommand", "openCamera: ", e);
            throw new IllegalStateException("Camera2 API not available", e);
        }
        return promise;
    }

    public CameraInfo getCamera() {
        return camera;
    }

    public MyCameraDevice getCameraDevice() {
        return cameraDevice;
    }

    @Override
    public int updateState(int state) {
        // Raises the state to at least CAMERA_OPEN and never lowers it.
        return state < CameraCommandProcessor.CameraState.CAMERA_OPEN ? CameraCommandProcessor.CameraState.CAMERA_OPEN : state;
    }
}
