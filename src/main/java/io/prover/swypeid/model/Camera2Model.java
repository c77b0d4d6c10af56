/*
 * Wraps the camera library's per-screen controls for SwypeIdMission. The constructor wires each
 * library callback to a private handler here. That handler updates the shared fields (camera,
 * captureSize, videoFps) and then both posts to the public listener lists and calls back into the
 * mission, which drives its own state from these callbacks. The mission's recording and detector
 * calls pass straight through to the controls. The camera field lets a resumed screen come back on
 * the camera last opened or chosen, not only the one the controls report as selected.
 */
package io.prover.swypeid.model;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.CameraList;
import io.prover.cameralib.CameraSessionConfigProver;
import io.prover.cameralib.CameraSingletoneProver;
import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.ICameraControlsProver2;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.view.AutoFitTextureView;
import io.prover.common.model.ListenerList;
import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2;
import io.prover.swypeid.detector.MissionDetectorListener;

import java.io.File;

/**
 * The app's camera: the camera library's controls for one screen. Takes the camera and starts the
 * preview (at the preferred video size) each time the screen resumes; the controls let it go when
 * the screen stops. Every event reaches its listeners on the main thread.
 */
public class Camera2Model implements LifecycleObserver {

    public interface OnRecordingStartListener {
        void onRecordingStart(CameraRecordConfig config);
    }

    public interface OnRecordingStopListener {
        void onRecordingStop(StopVideoRecordingInfo info);
    }

    public interface OnCameraOpenListener {
        void onCameraOpen(CameraInfo cameraInfo);
    }

    public interface OnVideoRecorderSizeFallbackListener {
        /**
         * @param fallback the size recording falls back to, or null when there is none
         */
        void onVideoRecorderSizeFallback(Size requested, Size fallback);
    }

    public interface OnSwitchingCameraListener {
        void onSwitchingCamera();
    }

    public interface OnPreviewStartListener {
        void onPreviewStart(CameraInfo cameraInfo, Size previewSize);
    }

    public interface OnCaptureSizeChangedListener {
        void onCaptureSizeChanged(Size videoSize, Size captureSize);
    }

    public final ListenerList1<OnRecordingStartListener, CameraRecordConfig> onRecordingStart;
    public final ListenerList1<OnRecordingStopListener, StopVideoRecordingInfo> onRecordingStop;
    public final ListenerList1<OnCameraOpenListener, CameraInfo> onCameraOpen;
    public final ListenerList2<OnVideoRecorderSizeFallbackListener, Size, Size> onVideoRecorderSizeFallback;
    public final ListenerList<OnSwitchingCameraListener> onSwitchingCameraListener;
    public final ListenerList2<OnPreviewStartListener, CameraInfo, Size> previewStart;
    public final ListenerList2<OnCaptureSizeChangedListener, Size, Size> onCaptureSizeChanged;

    private final SwypeIdMission mission;
    private final ICameraControlsProver2 controls;
    /**
     * Last camera opened, or chosen by openNextCamera. It is null until the first open.
     */
    private CameraInfo camera;
    /**
     * Capture size last announced to onCaptureSizeChanged. It starts null, so the first preview
     * always announces.
     */
    private Size captureSize;
    private boolean alwaysFadeCamera;
    private float videoFps;

    /**
     * Runs while the mission is still being constructed: the mission's mainHandler, logger and
     * preferences must already be set when it calls this.
     */
    Camera2Model(Activity activity, LifecycleOwner lifecycleOwner, SwypeIdMission mission) {
        this.mission = mission;
        onRecordingStart = new ListenerList1<>(mission.mainHandler, OnRecordingStartListener::onRecordingStart);
        onRecordingStop = new ListenerList1<>(mission.mainHandler, OnRecordingStopListener::onRecordingStop);
        onCameraOpen = new ListenerList1<>(mission.mainHandler, OnCameraOpenListener::onCameraOpen);
        onVideoRecorderSizeFallback = new ListenerList2<>(mission.mainHandler, OnVideoRecorderSizeFallbackListener::onVideoRecorderSizeFallback);
        onSwitchingCameraListener = new ListenerList<>(mission.mainHandler, OnSwitchingCameraListener::onSwitchingCamera);
        previewStart = new ListenerList2<>(mission.mainHandler, OnPreviewStartListener::onPreviewStart);
        onCaptureSizeChanged = new ListenerList2<>(mission.mainHandler, OnCaptureSizeChangedListener::onCaptureSizeChanged);

        controls = CameraSingletoneProver.getInstance().createControls(activity, lifecycleOwner);
        controls.setAutoCloseCamera(true);
        controls.setLogger(mission.logger);
        controls.setDetectorListener(new MissionDetectorListener(mission));
        controls.setCameraErrorListener(this::onCameraError);
        controls.setOnCameraOpenListener(this::onCameraOpened);
        controls.setOnPreviewStartListener(this::onPreviewStarted);
        controls.setOnPreviewStopListener(() -> mission.onPreviewStop());
        controls.setOnRecordingStartListener(this::onRecordingStarted);
        controls.setOnRecordingStopListener(mission::onVideoRecordStop);
        controls.setErrorPreparingVideoRecorderListener(this::onErrorPreparingVideoRecorder);
        controls.setFpsListener(fps -> {
            videoFps = fps;
            mission.onFpsUpdate();
        });
        // Registered last, after every callback is wired. If the owner is already resumed, the
        // lifecycle dispatches ON_RESUME right away and the preview starts at once.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * The camera may still preview for the screen that had it before, so the preview is always
     * started again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onActivityResume() {
        // Ownership is taken before the preview starts, so this screen's controls, not the
        // previous screen's, drive the camera.
        controls.takeCameraOwnership();
        startPreview(camera == null ? controls.getSelectedCamera() : camera);
    }

    private void startPreview(CameraInfo camera) {
        // With no camera known there is no preferred size to look up, so both camera and size go
        // to the controls as null.
        Size size = camera == null ? null : mission.preferences.getPreferredSize(camera.cameraId);
        controls.startPreview(camera, size, null);
    }

    /**
     * Front and back (and external) cameras in turn.
     */
    public void openNextCamera() {
        // The camera is never switched during a recording.
        if (controls.isRecording()) {
            return;
        }
        CameraList cameras = controls.getAvailableCameras();
        // With fewer than two cameras there is nothing to switch to.
        if (cameras.cameras.size() < 2) {
            return;
        }
        int index = cameras.cameras.indexOf(controls.getSelectedCamera());
        // Cycles through the list. With 3 cameras and index 2, (2+1)%3 gives 0, the first camera.
        // If the selected camera is not in the list, indexOf gives -1 and (−1+1)%3 also gives 0.
        camera = cameras.cameras.get((index + 1) % cameras.cameras.size());
        // Listeners are told before the new preview is started.
        onSwitchingCameraListener.postNotifyEvent();
        startPreview(camera);
    }

    public void setFlashEnabled(boolean enabled) {
        controls.setFlashEnabled(enabled);
    }

    public boolean isFlashEnabled() {
        return controls.isFlashOn();
    }

    public boolean isRecording() {
        return controls.isRecording();
    }

    boolean isPreviewing() {
        return controls.isPreviewing();
    }

    boolean isStartingStoppingRecorder() {
        return controls.isStartingStoppingRecorder();
    }

    public CameraInfo getSelectedCamera() {
        return controls.getSelectedCamera();
    }

    public AutoFitTextureView getPreviewView() {
        return controls.getPreviewView();
    }

    public void setCameraAlpha(float alpha) {
        controls.setAlpha(alpha);
    }

    public void setCameraBackgroundColor(int color) {
        controls.setBackgroundColor(color);
    }

    /**
     * Kept and applied to every preview the camera starts.
     */
    public void setAlwaysFadeCamera(boolean fade) {
        alwaysFadeCamera = fade;
        controls.setFadeCamera(fade);
    }

    /**
     * The detector follows the preview without recording. Null when there is no preview to follow.
     */
    public CameraRecordConfig startCaptureNoRecording() {
        CameraSessionConfigProver config = controls.getCameraSessionConfig();
        // Returns null when the controls have no session config or no running preview.
        if (config == null || !controls.isPreviewing()) {
            return null;
        }
        controls.setProcessingMode(false, true, true);
        // No file, because nothing is recorded in this mode.
        return new CameraRecordConfig(config.camera2Config.cameraInfo, config.videoSize, null);
    }

    public void stopCaptureFrames() {
        // Only a preview without recording is changed, so the processing mode of a running
        // recording is left alone.
        if (controls.isPreviewing() && !controls.isRecording()) {
            controls.setProcessingMode(false, false, true);
        }
    }

    public void notifyScreenSizeAndOrientationChaned() {
        controls.notifyScreenSizeAndOrientationChanged();
    }

    void startRecording() {
        controls.startVideoRecording();
    }

    /**
     * The file keeps its name; the preview goes on unless stopPreview.
     */
    void stopRecording(boolean stopPreview) {
        // The preview flag is inverted here because the controls take "keep previewing" rather
        // than "stop".
        controls.stopVideoRecording(null, !stopPreview, ICameraControls2.StopReason.REGULLAR, false);
    }

    void setSwypeCode(ISwypeCode code) {
        controls.setSwypeCode(code);
    }

    void addSwypeCodeStep(int direction, int durationMs) {
        controls.addSwypeCodeStep(direction, durationMs);
    }

    void storeFrames(int frames) {
        controls.storeFrames(frames);
    }

    float getVideoFps() {
        return videoFps;
    }

    private void onCameraOpened(CameraInfo cameraInfo) {
        // Stored so that the next resume reopens this same camera.
        camera = cameraInfo;
        onCameraOpen.postNotifyEvent(cameraInfo);
    }

    private void onPreviewStarted(Size size, CameraInfo cameraInfo) {
        // Reapplied on every preview start for as long as the flag is set, not only when it is
        // first set.
        if (alwaysFadeCamera) {
            controls.setFadeCamera(true);
        }
        previewStart.postNotifyEvent(cameraInfo, size);
        CameraSessionConfigProver config = controls.getCameraSessionConfig();
        // Announces only a real change. For example, a switch from a 1920x1080 to a 1280x720
        // capture size fires once, and a later preview at 1280x720 stays silent.
        if (config != null && !config.captureSize.equals(captureSize)) {
            captureSize = config.captureSize;
            onCaptureSizeChanged.postNotifyEvent(config.videoSize, config.captureSize);
        }
        // Lets the mission leave its not-ready state now that a preview is running.
        mission.onPreviewStart();
    }

    private void onRecordingStarted(io.prover.cameralib.model.CameraSessionConfig config, File file) {
        // The file the recorder writes travels with the config to both the listeners and the
        // mission.
        CameraRecordConfig recordConfig = new CameraRecordConfig(config.camera2Config.cameraInfo, config.videoSize, file);
        onRecordingStart.postNotifyEvent(recordConfig);
        mission.onVideoRecordStart(recordConfig);
    }

    /**
     * The recorder could not be prepared for the size: the camera's fallback size becomes the
     * preferred one and the preview starts again with it.
     */
    private void onErrorPreparingVideoRecorder(CameraInfo cameraInfo, Size size) {
        // The camera's fallback may be null or the same size. Listeners hear the request and the
        // fallback either way.
        Size fallback = cameraInfo.selectFallbackSize(size);
        onVideoRecorderSizeFallback.postNotifyEvent(size, fallback);
        // Only a different, non-null fallback is saved and retried. For example, a failed
        // 3840x2160 with a fallback of 1920x1080 stores 1920x1080, so later resumes also start at
        // that size through startPreview's lookup.
        if (fallback != null && !fallback.equals(size)) {
            mission.preferences.savePreferredSize(cameraInfo.cameraId, fallback);
            controls.startPreview(cameraInfo, fallback, null);
        }
    }

    private boolean onCameraError(Throwable error) {
        mission.logger.addToScreenLog("camera error: " + error, Log.ERROR);
        // A Throwable that is not an Exception, such as an Error, is wrapped in a RuntimeException
        // because the mission takes an Exception.
        mission.onCameraError(error instanceof Exception ? (Exception) error : new RuntimeException(error));
        return true;
    }
}
