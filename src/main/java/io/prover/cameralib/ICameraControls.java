/*
 * Declares the operations of a camera controller whose preview and recording outputs are named by
 * a file-path string together with an HEVC flag. Callers open a camera, start its preview at a
 * chosen video resolution, record, and then stop, while setters adjust flash, focal length and
 * stabilization. Each camera event is reported through its own single-method listener interface
 * nested here. CameraListener gathers several of those events into one type.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.CameraSessionConfig;

import java.io.File;

public interface ICameraControls {

    void openCamera();
    void closeCamera();
    void setAutoCloseCamera(boolean autoClose);

    /**
     * The three startPreview overloads differ in whether a camera and the HEVC flag are passed in.
     */
    void startPreview(CameraInfo cameraInfo, Size videoResolution, String landscapeSurfaceFilePath, boolean isHevc);
    void startPreview(Size videoResolution, String landscapeSurfaceFilePath);
    void startPreview(Size videoResolution, String landscapeSurfaceFilePath, boolean isHevc);
    void stopPreview();
    boolean isPreviewing();
    /**
     * Returns a CameraList, whose facing lists hold only cameras with recorder sizes, sorted best
     * first.
     */
    CameraList getAvailableCameras();

    CameraInfo getSelectedCamera();
    void openCamera(CameraInfo cameraInfo);
    Size getSelectedVideoResolution();

    boolean isCameraChangingState();

    void setFlashEnabled(boolean enable);
    boolean isFlashOn();

    void setFocalLength(float focalLength);

    /**
     * The error listener returns a boolean for every error it receives.
     */
    void setCameraErrorListener(ICameraErrorListener listener);

    void startVideoRecording();
    /**
     * Stopping takes the output path and HEVC flag again rather than reusing the values given to
     * startPreview.
     */
    void stopVideoRecording(String landscapeSurfaceFilePath, boolean isHevc);
    boolean isRecording();

    void setStabEnabled(boolean enabled);

    /**
     * The callback is an OnGotPermissionsCallback, which reports only the camera-permission case.
     */
    void requestPermissions(OnGotPermissionsCallback callback);

    void setOnCameraOpenListener(OnCameraOpenListener listener);
    void setOnPreviewStartListener(OnPreviewStartListener listener);
    void setOnRecordingStartListener(OnRecordingStartListener listener);
    void setOnRecordingStopListener(OnRecordingStopListener listener);
    void setOnVideoSizeSelectedListener(OnVideoSizeSelectedListener listener);
    void setErrorPreparingVideoRecorderListener(ErrorPreparingVideoRecorderListener listener);
    void setCameraClosedListener(OnCameraClosedListener listener);

    void setFpsListener(FpsListener fpsListener);

    interface OnCameraClosedListener {
        void onCameraClosed();
    }

    /**
     * Bundles the open, preview and recording callbacks that the single-method listeners below
     * also deliver separately.
     */
    interface CameraListener {
        void onCameraOpen(CameraInfo cameraInfo);

        void onPreviewStart(Size videoResolution, CameraInfo cameraInfo);

        void onPreviewStop();

        /**
         * The recording-start callback hands over the session config in use when recording begins.
         */
        void onVideoRecordStart(CameraSessionConfig cameraSessionConfig);

        /**
         * The recording-stop callback hands over the recorded file.
         */
        void onVideoRecordStop(File file);
    }

    interface FpsListener {
        void onFpsUpdate(float fps);
    }

    interface OnVideoSizeSelectedListener {
        void onVideoSizeSelected(Size size);
    }

    interface OnPreviewStartListener {
        void onPreviewStart(Size videoResolution, CameraInfo cameraInfo);
    }

    interface OnCameraOpenListener {
        void onCameraOpen(CameraInfo cameraInfo);
    }

    interface OnGotPermissionsCallback {
        void onGotCameraPermissions();
    }

    interface ErrorPreparingVideoRecorderListener {
        /**
         * Receives the camera and resolution involved when the video recorder could not be
         * prepared.
         */
        void onErrorPreparingVideoRecorder(CameraInfo cameraInfo, Size videoResolution);
    }

    interface OnRecordingStartListener {
        void onVideoRecordingStart(CameraSessionConfig cameraSessionConfig);
    }

    interface OnRecordingStopListener {
        void onVideoRecordStop(File file);
    }
}
