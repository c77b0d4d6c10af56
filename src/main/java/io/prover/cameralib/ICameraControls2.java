/*
 * Declares a newer camera-controller contract in which outputs are Files and directories rather
 * than path strings. Beyond preview, recording and camera settings, it covers a reason code for
 * each stop, recording estimates, HEVC permission, the preview view, a scale mode and explicit
 * camera ownership. Every event, including preview stop and estimate updates, has its own nested
 * listener interface.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.RecordingEstimate;
import io.prover.cameralib.model.VideoRecorderHolder;
import io.prover.cameralib.view.AutoFitTextureView;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ICameraControls2 {

    /**
     * Called to have the controller react when the screen size or orientation changes.
     */
    void notifyScreenSizeAndOrientationChanged();

    void setAutoCloseCamera(boolean autoClose);

    /**
     * These overloads take a directory for files rather than an output path. One of them also
     * names the camera.
     */
    void startPreview(Size videoResolution, File filesDir);
    void startPreview(CameraInfo cameraInfo, Size videoResolution, File filesDir);
    void stopPreview();
    boolean isPreviewing();

    CameraList getAvailableCameras();
    CameraInfo getSelectedCamera();
    Size getSelectedVideoResolution();

    void setFlashEnabled(boolean enable);
    boolean isFlashOn();

    void setFocalLength(float focalLength);

    void setCameraErrorListener(ICameraErrorListener listener);

    void startVideoRecording();

    /**
     * Marks ints that hold one of the constants below. It has source retention, so the annotation
     * is dropped at compile time and values are not checked at run time.
     */
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    @interface StopReason {
        int REGULLAR = 0;
        int OUT_OF_FREE_SPACE = 1;
        int ACTIVITY_STOP = 2;
    }

    /**
     * The two-argument form leaves the stop reason and the ready-for-recording flag to the
     * implementation.
     */
    void stopVideoRecording(File renameTo,boolean continuePreview);
    /**
     * renameTo names the destination of the recorded file, and continuePreview chooses whether
     * preview keeps running after the stop.
     */
    void stopVideoRecording(File renameTo,boolean continuePreview, @StopReason int stopReason, boolean beReadyForRecording);
    boolean isRecording();

    void setStabEnabled(boolean enabled);

    void setOnGotCameraPermissionsCallback(OnGotPermissionsCallback callback);

    void setOnCameraOpenListener(OnCameraOpenListener listener);
    void setOnPreviewStartListener(OnPreviewStartListener listener);
    void setOnPreviewStopListener(OnPreviewStopListener listener);
    void setOnRecordingStartListener(OnRecordingStartListener listener);
    void setOnRecordingStopListener(OnRecordingStopListener listener);
    void setOnVideoSizeSelectedListener(OnVideoSizeSelectedListener listener);
    void setErrorPreparingVideoRecorderListener(ErrorPreparingVideoRecorderListener listener);

    void setFpsListener(FpsListener fpsListener);
    void setOnRecordingEstimateUpdateListener(OnRecordingEstimateUpdateListener listener);

    interface FpsListener {
        void onFpsUpdate(float fps);
    }

    interface OnVideoSizeSelectedListener {
        void onVideoSizeSelected(Size size);
    }

    interface OnPreviewStartListener {
        void onPreviewStart(Size videoResolution, CameraInfo cameraInfo);
    }

    interface OnPreviewStopListener {
        void onPreviewStop();
    }

    interface OnCameraOpenListener {
        void onCameraOpen(CameraInfo cameraInfo);
    }

    interface OnGotPermissionsCallback {
        void onGotCameraPermissions();
    }

    interface ErrorPreparingVideoRecorderListener {
        void onErrorPreparingVideoRecorder(CameraInfo cameraInfo, Size videoResolution);
    }

    interface OnRecordingStartListener {
        /**
         * Unlike ICameraControls, the start callback here also receives the output file.
         */
        void onVideoRecordingStart(CameraSessionConfig cameraSessionConfig, File file);
    }

    interface OnRecordingStopListener {
        /**
         * Delivers the final file, its duration in milliseconds, and the StopReason code passed to
         * the stop call.
         */
        void onVideoRecordStop(File file, long videoDurationMs, @StopReason int stopReason);
    }

    interface OnRecordingEstimateUpdateListener {
        void onRecordingEstimateUpdate(RecordingEstimate recordingEstimate);
    }
    /**
     * Sets whether HEVC may be used, which here replaces the per-call HEVC flags of
     * ICameraControls.
     */
    void setCanUseHevc(boolean canUseHevc);

    void setVideoRecorderPreparedListener(VideoRecorderHolder.RecorderPreparedListener videoRecorderPreparedListener);

    AutoFitTextureView getPreviewView();

    /**
     * Taking and releasing ownership are meant to be called as a pair around a client's use of the
     * camera.
     */
    void takeCameraOwnership();
    void releaseCameraOwnership();

    /**
     * The scale mode is a plain int, and this interface defines no constants for it.
     */
    void setCameraScaleMode(int scaleMode);
}
