/*
 * Adapts the shared camera controls for crowd filming. Orientation locking, deviation listeners
 * and yaw, pitch and roll reads are all forwarded to the CameraViewCF given at construction. A
 * first-frame callback is kept here, pushed into the command processor's surfaces holder when
 * ownership is taken, and cleared from it on release. The five-argument stopVideoRecording parks
 * an orientation in a field, and notifyRecordingStop uses it once, posting the listener teardown
 * and the orientation lock to the main handler. Preview start also registers the deviation
 * listener through the main handler.
 */
package io.prover.cameralib;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import io.prover.cameralib.camera2.Camera2Config;
import io.prover.cameralib.camera2.MyCameraDevice;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.CrowdFilmingCameraRenderer;
import io.prover.cameralib.gl.CrowdFilmingRenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.view.CameraViewCF;
import io.prover.cameralib.view.SurfacesHolderCrowdFilming;

import java.io.File;
import java.util.List;

public class CameraControlsCrowdfilming extends CameraControls<SurfacesHolderCrowdFilming>
    implements ICameraControlsCrowdFilming {

    /**
     * Kept here so it outlives ownership changes; takeCameraOwnership applies it again to the
     * surfaces holder of whichever processor is current.
     */
    private CrowdFilmingCameraRenderer.FirstFrameCallback firstFrameCallback;
    private final CameraViewCF cameraViewCF;
    /**
     * Orientation to lock once the running recording stops. Null means nothing is pending. It is
     * set only by the five-argument stopVideoRecording and cleared in notifyRecordingStop.
     */
    private Integer setOrientationAfterRecording;

    public CameraControlsCrowdfilming(ICameraSingletone<SurfacesHolderCrowdFilming> cameraSingletone,
                                      Activity activity, LifecycleOwner lifecycleOwner,
                                      CameraViewCF cameraViewCF) {
        super(cameraSingletone, activity, lifecycleOwner);
        this.cameraViewCF = cameraViewCF;
        // CameraControlsProver sets this inherited flag to false instead.
        this.autoResumePreviewAfterPaused = true;
    }

    @Override
    public void takeCameraOwnership() {
        // Uses the same class-wide monitor as CameraControlsProver. The base ownership change and
        // the callback install therefore run as one step against other code holding that lock.
        synchronized (CameraCommandProcessor.class) {
            super.takeCameraOwnership();

            commandProcessor.getSurfacesHolder().setFirstFrameCallback(firstFrameCallback);
        }
    }

    @Override
    public void doReleaseCameraOwnership(CameraCommandProcessor<SurfacesHolderCrowdFilming> commandProcessor,
                                    boolean closePreviewSurface) {
        // The callback is removed before the base release runs, so the holder that is given up
        // keeps no reference to this instance's callback.
        commandProcessor.getSurfacesHolder().setFirstFrameCallback(null);

        super.doReleaseCameraOwnership(commandProcessor, closePreviewSurface);
    }

    @Override
    public List<Size> getAvailableVideoResolutions(){
        // Reads the field once into a local, so the null check and the use below see the same
        // processor even if ownership changes on another thread.
        CameraCommandProcessor<SurfacesHolderCrowdFilming> commandProcessor = this.commandProcessor;
        // The result is null rather than an empty list when there is no processor or no opened
        // device, so callers must handle null.
        if (commandProcessor == null) {
            return null;
        }
        MyCameraDevice device = commandProcessor.getCameraDevice();

        if (device == null) {
            return null;
        }

        return device.camera2Config.cameraInfo.availableRecorderSizes;
    }

    @Override
    public void stopVideoRecording(final File renameTo, boolean continuePreview, int stopReason,
                            boolean beReadyForRecording, int orientationAfterRecording) {
        // Stored before delegating, because notifyRecordingStop reads it when the stop completes.
        setOrientationAfterRecording = orientationAfterRecording;
        super.stopVideoRecording(renameTo, continuePreview, stopReason, beReadyForRecording);
    }

    @Override
    public File getVideoFile() {
        CameraCommandProcessor<SurfacesHolderCrowdFilming> commandProcessor = this.commandProcessor;
        if (commandProcessor == null) {
            return null;
        }

        CrowdFilmingRenderHandler renderHandler = commandProcessor.getSurfacesHolder().renderHandler();

        // Each missing link in the chain (render handler, recorder target) gives null rather than
        // an exception.
        if(renderHandler == null){
            return null;
        }

        IVideoFileOutput videoRecorderTarget = renderHandler.getRecorderTarget();
        if(videoRecorderTarget == null){
            return null;
        }

        return videoRecorderTarget.getOutputFile();
    }

    @Override
    public void setFirstFrameCallback(CrowdFilmingCameraRenderer.FirstFrameCallback firstFrameCallback) {
        // Stored even when no processor exists, so the next takeCameraOwnership installs it. If a
        // processor is present, it is also applied at once.
        this.firstFrameCallback = firstFrameCallback;
        CameraCommandProcessor<SurfacesHolderCrowdFilming> commandProcessor = this.commandProcessor;
        if (commandProcessor != null) {
            commandProcessor.getSurfacesHolder().setFirstFrameCallback(firstFrameCallback);
        }
    }

    @Override
    public void lockOrientation(int activityInfo){
        cameraViewCF.lockOrientation(activityInfo);
    }

    @Override
    public void unlockScreenOrientation() {
        cameraViewCF.unlockScreenOrientation();
    }

    @Override
    public void setAutoLockScreenOrientation(boolean autoLockScreenOrientation) {
        cameraViewCF.setAutolockScreenOrientation(autoLockScreenOrientation);
    }

    @Override
    public void lockOrientation(){
        cameraViewCF.lockOrientation();
    }

    @Override
    public void startPreview(CameraInfo cameraInfo, Size captureSize, File folder, boolean checkZoomLevel) {
        // When the ownership check fails, neither the orientation helper nor the preview is
        // touched. Otherwise the helper is updated before the base preview starts.
        if(checkIsCameraOwner(true)) {
            cameraViewCF.getOrientationHelper().setSensorOrientation(checkZoomLevel);
            super.startPreview(cameraInfo, captureSize, folder);
        }
    }

    @Override
    public double getOrientationDeviation(){
        return cameraViewCF.getOrientationDeviation();
    }

    @Override
    public void addOrientationDeviationListener(float azimuth, float tilt, OnOrientationDeviationListener listener){
        cameraViewCF.addOrientationDeviationListener(azimuth, tilt, listener);
    }

    @Override
    public void addOnOrientationDeviatedStateListener(float azimuth, float tilt, boolean isDeviated,
                                                      OnOrientationDeviatedStateListener listener) {
        cameraViewCF.getOrientationDeviationHelper().addOnOrientationDeviatedStateListener(azimuth, tilt, isDeviated, listener);
    }

    @Override
    public void removeOrientationListener(OnOrientationDeviationListener listener){
        cameraViewCF.removeOrientationListener(listener);
    }

    @Override
    public void removeOnOrientationDeviatedStateListener(OnOrientationDeviatedStateListener listener) {
        cameraViewCF.removeOnOrientationDeviatedStateListener(listener);
    }

    @Override
    public void notifyPreviewStart(Size captureSize, Camera2Config config) {
        super.notifyPreviewStart(captureSize, config);
        // Registration goes through the main handler after the base notification, instead of
        // running on the calling thread.
        mainHandler.post(() -> cameraViewCF.getOrientationDeviationHelper().registerListener());
    }

    @Override
    public void notifyRecordingStart(CameraSessionConfig cameraSessionConfig,
                                        File videoFileName) {
        // Queued on the main handler before the base notification runs.
        mainHandler.post(cameraViewCF::onRecordingStart);
        super.notifyRecordingStart(cameraSessionConfig, videoFileName);
    }

    @Override
    public void notifyRecordingStop(File finalFile, long videoTime, int videoFrames) {
        // Reading and clearing in one place makes the orientation apply to this stop only. After a
        // stop that passed no orientation, the deviation helper keeps its listener and recording
        // flag.
        Integer orientationAfterRecording = setOrientationAfterRecording;
        setOrientationAfterRecording = null;
        if (orientationAfterRecording != null) {
            // The steps run in order on the main thread: clear the recording state, unregister the
            // listener registered at preview start, then lock the requested orientation.
            mainHandler.post(() -> {
                cameraViewCF.getOrientationDeviationHelper().setRecording(false);
                cameraViewCF.getOrientationDeviationHelper().unregisterListener();
                cameraViewCF.getOrientationHelper().lockOrientation(orientationAfterRecording);
            });
        }
        super.notifyRecordingStop(finalFile, videoTime, videoFrames);
    }

    @Override
    public double getYaw(){
        return cameraViewCF.getOrientationDeviationHelper().getYaw();
    }

    @Override
    public double getPitch(){
        return cameraViewCF.getOrientationDeviationHelper().getPitch();
    }

    @Override
    public double getRoll(){
        return cameraViewCF.getOrientationDeviationHelper().getRoll();
    }
}
