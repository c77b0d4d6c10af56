/*
 * Acts as an activity-bound client of a camera shared through a singleton command processor.
 * Public calls first check that this instance is the processor's current controller, then queue
 * command objects on it instead of driving the camera directly. The processor reports back through
 * the notify methods, which switch to the main thread before calling whichever listener is set.
 * Ownership is taken on resume and, when auto-close is on, given up on stop. On release the
 * running start-preview command is saved so it can be queued again the next time ownership is
 * taken. Settings such as HEVC and scale mode are kept locally, so they are not lost while another
 * instance owns the camera.
 */
package io.prover.cameralib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.prover.cameralib.camera2.Camera2Config;
import io.prover.cameralib.camera2.CameraConfigs;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.exception.CallerIsNotCameraOwnerException;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.CameraZoomer2;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.IVideoRecorderReleasedCallback;
import io.prover.cameralib.model.RecordingEstimate;
import io.prover.cameralib.model.VideoRecorderHolder;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.CheckEstimateFreeSpaceCommand;
import io.prover.cameralib.model.command.NotifyScreenSizeAndOrientationChanedCommand;
import io.prover.cameralib.model.command.RegisterControlsCallbacksCommand;
import io.prover.cameralib.model.command.SetCameraScaleModeCommand;
import io.prover.cameralib.model.command.SetCanUseHevcCommand;
import io.prover.cameralib.model.command.SetFlashOnOffCommand;
import io.prover.cameralib.model.command.SetFocalLengthCommand;
import io.prover.cameralib.model.command.SetStabEnabledCommand;
import io.prover.cameralib.model.command.StartPreviewCommand;
import io.prover.cameralib.model.command.StartRecordingCommand;
import io.prover.cameralib.model.command.StopPreviewCommand;
import io.prover.cameralib.model.command.StopRecordingCommand;
import io.prover.cameralib.model.command.UpdateZoomCommand;
import io.prover.cameralib.view.AutoFitTextureView;
import io.prover.cameralib.view.SurfacesHolderBase;
import io.prover.common.util.ErrorReporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The type parameter fixes the surfaces-holder type that is shared with the processor and with
 * every command this class builds.
 */
public class CameraControls<SurfaceHolder extends SurfacesHolderBase> implements ICameraControls2, LifecycleObserver, IVideoRecorderReleasedCallback {

    /**
     * Bound to the main looper; used to deliver listener callbacks and ownership errors from
     * whatever thread the processor calls back on.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final LifecycleOwner lifecycleOwner;
    /**
     * Gates two things: taking ownership automatically on resume, and keeping a snapshot of the
     * running preview command when ownership is released.
     */
    protected boolean autoResumePreviewAfterPaused = true;
    protected final Activity activity;
    private final ICameraSingletone<SurfaceHolder> cameraSingletone;
    /**
     * Null while this instance holds no processor. Readers copy it into a local before using it,
     * so a concurrent release cannot null it between the check and the call.
     */
    protected volatile CameraCommandProcessor<SurfaceHolder> commandProcessor;
    /**
     * Read only in onActivityStopped to decide whether to give up the camera when the lifecycle
     * stops.
     */
    private volatile boolean autoCloseCamera;
    private final RxPermissions rxPermission;
    /**
     * Cached so the flag can be pushed straight to the recorder holder whenever ownership is taken
     * later.
     */
    private boolean canUseHevc = false;
    private final CameraZoomer2 zoomer;
    private final AutoFitTextureView previewView;

    public CameraControls(ICameraSingletone<SurfaceHolder> cameraSingletone, Activity activity, LifecycleOwner lifecycleOwner) {
        this.cameraSingletone = cameraSingletone;
        this.activity = activity;
        this.lifecycleOwner = lifecycleOwner;
        rxPermission = new RxPermissions(activity);
        previewView = new AutoFitTextureView(activity);
        // The zoomer hands over crop rectangles, which reach the camera as UpdateZoomCommand only
        // while this instance is the owner.
        zoomer = new CameraZoomer2(previewView, (cropRect) -> updateDigitalZoom(cropRect));
        // Registering as an observer is what makes onActivityResume and onActivityStopped fire;
        // release() removes it again.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    @Override
    public void takeCameraOwnership() {
        // Locks on the processor class. That lock is shared with releaseCameraOwnership and with
        // every CameraControls instance, so taking and releasing ownership never interleave.
        synchronized (CameraCommandProcessor.class) {
            // Only a non-null field is checked here, so a second call while holding a processor
            // does nothing.
            if (commandProcessor != null) {
                // we are already an owner
                return;
            }
            commandProcessor = cameraSingletone.takeProcessor(activity);
            // setControls must run before any command is posted so that checkIsCameraOwner already
            // succeeds for this instance. The HEVC flag is then set on the holder directly rather
            // than through a command.
            commandProcessor.setControls(this);
            commandProcessor.postCommands(new RegisterControlsCallbacksCommand(this));
            commandProcessor.getVideoRecorderHolder().setCanUseHevc(canUseHevc);
            // The snapshot saved by doReleaseCameraOwnership is reposted once and then cleared, so
            // a later take does not start the same preview again.
            if (autoResumePreviewAfterPaused && restoreToPreviewCommand != null) {
                commandProcessor.postCommands(restoreToPreviewCommand);
                restoreToPreviewCommand = null;
            }
        }
    }

    @Override
    public void setCanUseHevc(boolean canUseHevc) {
        this.canUseHevc = canUseHevc;
        // Passing false means no error is raised when not the owner; the stored value still
        // reaches the recorder holder in takeCameraOwnership.
        if (checkIsCameraOwner(false)) {
            postCommands(new SetCanUseHevcCommand(this, canUseHevc));
        }
    }

    @Override
    public final void releaseCameraOwnership() {
        // Only detaches this instance on the processor. The commandProcessor field itself is
        // nulled in doReleaseCameraOwnership, not here.
        synchronized (CameraCommandProcessor.class) {
            final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
            if (commandProcessor != null) {
                commandProcessor.setControls(null);
            }
        }
    }

    /**
     * Consumed and cleared by takeCameraOwnership; release() drops it.
     */
    private volatile StartPreviewCommand restoreToPreviewCommand;

    /**
     * Detaches these controls from the processor: remembers the preview to restore,
     * stops the preview and unregisters the callbacks.
     */
    public void doReleaseCameraOwnership(CameraCommandProcessor<SurfaceHolder> commandProcessor, boolean stopVideoRecorder) {
        // A null processor makes the whole release a no-op, with no snapshot taken and no
        // singleton notification.
        if (commandProcessor == null) {
            return;
        }
        // Read before the stop is queued, so the snapshot holds the preview still configured on
        // the processor.
        if (autoResumePreviewAfterPaused) {
            restoreToPreviewCommand = commandProcessor.getCurrentStartPreviewCommand();
        }
        // StopPreviewCommand receives the negation of stopVideoRecorder. For example, false here
        // passes true, the same value stopPreview() uses.
        commandProcessor.postCommands(
                new StopPreviewCommand<>(this, !stopVideoRecorder),
                RegisterControlsCallbacksCommand.unregister()
        );
        // Cleared after the commands are posted through the parameter. From then on every public
        // call fails the ownership check.
        synchronized (this) {
            this.commandProcessor = null;
        }
        // The singleton is told only after the field is cleared.
        cameraSingletone.onControlsReleased();
    }

    private CameraList cameraList;

    @Override
    public CameraList getAvailableCameras() {
        // Built lazily on first request and then reused for the lifetime of this instance.
        if (cameraList != null) {
            return cameraList;
        }
        return (cameraList = new CameraList(activity));
    }

    private volatile CameraInfo selectedCamera;

    @Override
    public CameraInfo getSelectedCamera() {
        // Until notifyCameraOpen records the camera actually opened, this returns the default
        // camera from CameraConfigs.
        if (selectedCamera == null) {
            return CameraConfigs.INSTANCE.getDefaultCamera(activity);
        }
        return selectedCamera;
    }

    /**
     * Being the owner means a processor is held and its controls point back to this instance; the
     * held processor may meanwhile have switched to other controls. With notifyOnError, a
     * CallerIsNotCameraOwnerException is posted to the main handler and goes through
     * notifyCameraError, which reports it and informs the listener.
     */
    protected boolean checkIsCameraOwner(boolean notifyOnError) {
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        if (commandProcessor == null || this != commandProcessor.getControls()) {
            if (notifyOnError) {
                CallerIsNotCameraOwnerException e = new CallerIsNotCameraOwnerException();
                this.mainHandler.post(() -> notifyCameraError(e));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Commands are dropped without notice when no processor is held.
     */
    protected void postCommands(CameraCommand... commands){
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        if(commandProcessor != null){
            commandProcessor.postCommands(commands);
        }
    }

    @Override
    public void setFlashEnabled(boolean isCameraBackCheckedSwitch) {
        if ((checkIsCameraOwner(true))) {
          postCommands(new SetFlashOnOffCommand(this, isCameraBackCheckedSwitch));
        }
    }

    @Override
    public void startPreview(Size videoSize, File outputFile) {
        // null is passed through unchanged as the cameraInfo of StartPreviewCommand.
        startPreview(null, videoSize, outputFile);
    }

    @Override
    public void startPreview(CameraInfo cameraInfo, Size videoSize, File outputFile) {
        if (checkIsCameraOwner(true)) {
            // Both commands go in one post, so the locally stored cameraScaleMode is applied right
            // after the new preview starts.
            postCommands(new StartPreviewCommand<SurfaceHolder>(this, videoSize, cameraInfo, outputFile, true), new SetCameraScaleModeCommand(this, cameraScaleMode));
        }
    }

    @Override
    public void stopPreview() {
        if (checkIsCameraOwner(true)) {
            postCommands(new StopPreviewCommand<SurfaceHolder>(this, true));
        }
    }

    @Override
    public void startVideoRecording() {
        if (checkIsCameraOwner(true)) {
            postCommands(new StartRecordingCommand<SurfaceHolder>(this));
        }
    }

    @Override
    public void stopVideoRecording(File renameTo, boolean continuePreview) {
        // With this overload continuePreview is also used as the beReadyForRecording flag, and
        // stopReason is REGULLAR.
        stopVideoRecording(renameTo, continuePreview, ICameraControls2.StopReason.REGULLAR, continuePreview);
    }

    public void stopVideoRecording(File renameTo, boolean continuePreview, boolean beReadyForRecording) {
        stopVideoRecording(renameTo, continuePreview, ICameraControls2.StopReason.REGULLAR, beReadyForRecording);
    }

    @Override
    public void stopVideoRecording(File renameTo, boolean continuePreview, int stopReason, boolean beReadyForRecording) {
        if (checkIsCameraOwner(true)) {
            // Without continuePreview, a StopPreviewCommand is queued in the same post right after
            // StopRecordingCommand, so recording is stopped before the preview.
            if (continuePreview) {
                postCommands(new StopRecordingCommand<SurfaceHolder>(this, renameTo, continuePreview, stopReason, beReadyForRecording));
            } else {
                postCommands(new StopRecordingCommand<SurfaceHolder>(this, renameTo, continuePreview, stopReason, beReadyForRecording), new StopPreviewCommand<SurfaceHolder>(this, true));
            }
        }
    }

    @Override
    public Size getSelectedVideoResolution() {
        // Falls back to Size.FullHD() when no processor is held or the surfaces holder has no
        // session config yet.
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        if (commandProcessor != null) {
            final CameraSessionConfig sessionConfig = commandProcessor.getSurfacesHolder().getSessionConfig();
            if(sessionConfig != null) {
                return sessionConfig.videoSize;
            }
        }
        return Size.FullHD();
    }

    @Override
    public void setFocalLength(float focalLength) {
        if (checkIsCameraOwner(true)) {
            postCommands(new SetFocalLengthCommand(this, focalLength));
        }
    }

    @Override
    public void setStabEnabled(boolean stabEnabled) {
        if (checkIsCameraOwner(true)) {
            postCommands(new SetStabEnabledCommand(this, stabEnabled));
        }
    }

    @Override
    public void setAutoCloseCamera(boolean closeWhenUnfocused) {
        // Takes effect only at the next ON_STOP event; nothing is posted to the processor.
        this.autoCloseCamera = closeWhenUnfocused;
    }

    @Override
    public void notifyScreenSizeAndOrientationChanged() {
        // Uses the quiet check, so a call while not the owner returns without an error callback.
        if (checkIsCameraOwner(false)) {
            postCommands(new NotifyScreenSizeAndOrientationChanedCommand(this));
        }
    }

    @Override
    public boolean isPreviewing() {
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        // False whenever no processor is held, even if another instance has the camera previewing.
        return commandProcessor != null && commandProcessor.isPreviewRunning();
    }

    @Override
    public boolean isRecording() {
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        return commandProcessor != null && commandProcessor.isRecording();
    }

    /**
     * Stored so every startPreview applies it; it is also posted immediately when set while this
     * instance is the owner.
     */
    private int cameraScaleMode = 1;

    @Override
    public void setCameraScaleMode(int cameraScaleMode) {
        this.cameraScaleMode = cameraScaleMode;
        if (checkIsCameraOwner(false)) {
            postCommands(new SetCameraScaleModeCommand(this, cameraScaleMode));
        }
    }

    @Override
    public boolean isFlashOn() {
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        return commandProcessor != null && commandProcessor.isFlashOn();
    }

    /**
     * Invoked through the zoomer callback set in the constructor; a quiet check, so a crop change
     * while not the owner is dropped.
     */
    private void updateDigitalZoom(Rect cropRect){
        if (checkIsCameraOwner(false)) {
            postCommands(new UpdateZoomCommand(this, cropRect));
        }
    }

    /**
     * Each notify method copies its listener into a local before the null check, so a setter
     * clearing it concurrently cannot cause a NullPointerException.
     */
    private volatile OnCameraOpenListener onCameraOpenListener;
    private volatile OnPreviewStartListener onPreviewStartListener;
    private volatile OnPreviewStopListener onPreviewStopListener;
    private volatile OnRecordingStartListener onRecordingStartListener;
    private volatile OnRecordingStopListener onRecordingStopListener;
    private volatile OnVideoSizeSelectedListener onVideoSizeSelectedListener;
    private volatile ICameraErrorListener cameraErrorListener;
    private volatile FpsListener fpsListener;
    private volatile VideoRecorderHolder.RecorderPreparedListener recorderPreparedListener;
    private volatile OnGotPermissionsCallback onGotPermissionsCallback;
    private volatile ErrorPreparingVideoRecorderListener errorPreparingVideoRecorderListener;
    private volatile OnRecordingEstimateUpdateListener onRecordingEstimateUpdateListener;

    @Override
    public void setOnCameraOpenListener(OnCameraOpenListener cameraOpenListener) {
        this.onCameraOpenListener = cameraOpenListener;
    }

    @Override
    public void setOnPreviewStartListener(OnPreviewStartListener previewStartListener) {
        this.onPreviewStartListener = previewStartListener;
    }

    @Override
    public void setOnPreviewStopListener(OnPreviewStopListener previewStopListener) {
        this.onPreviewStopListener = previewStopListener;
    }

    @Override
    public void setOnRecordingStartListener(OnRecordingStartListener recordingStartListener) {
        this.onRecordingStartListener = recordingStartListener;
    }

    @Override
    public void setOnRecordingStopListener(OnRecordingStopListener recordingStopListener) {
        this.onRecordingStopListener = recordingStopListener;
    }

    @Override
    public void setOnVideoSizeSelectedListener(OnVideoSizeSelectedListener videoSizeSelectedListener) {
        this.onVideoSizeSelectedListener = videoSizeSelectedListener;
    }

    @Override
    public void setCameraErrorListener(ICameraErrorListener cameraErrorListener) {
        this.cameraErrorListener = cameraErrorListener;
    }

    @Override
    public void setFpsListener(FpsListener fpsListener) {
        this.fpsListener = fpsListener;
    }

    @Override
    public void setVideoRecorderPreparedListener(VideoRecorderHolder.RecorderPreparedListener recorderPreparedListener) {
        this.recorderPreparedListener = recorderPreparedListener;
    }

    @Override
    public void setErrorPreparingVideoRecorderListener(ErrorPreparingVideoRecorderListener errorPreparingVideoRecorderListener) {
        this.errorPreparingVideoRecorderListener = errorPreparingVideoRecorderListener;
    }

    @Override
    public void setOnGotCameraPermissionsCallback(OnGotPermissionsCallback onGotPermissionsCallback) {
        this.onGotPermissionsCallback = onGotPermissionsCallback;
    }

    @Override
    public void setOnRecordingEstimateUpdateListener(OnRecordingEstimateUpdateListener onRecordingEstimateUpdateListener) {
        this.onRecordingEstimateUpdateListener = onRecordingEstimateUpdateListener;
    }

    /**
     * On the main thread the action runs synchronously, in the caller's order; any other thread
     * gets it queued on the main handler.
     */
    protected void runOnMainThread(Runnable action) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public void notifyCameraOpen(CameraInfo cameraId) {
        // The opened camera is recorded even when no listener is set; getSelectedCamera relies on
        // it.
        this.selectedCamera = cameraId;
        final OnCameraOpenListener listener = this.onCameraOpenListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onCameraOpen(cameraId));
        }
    }

    public void notifyPreviewStart(Size size, Camera2Config camera2Config) {
        // Unlike most notify methods, the listener is read inside the runnable, so the one set at
        // delivery time is used. The zoomer is updated before the listener runs.
        runOnMainThread(() -> {
            zoomer.onPreviewStateChange(true, camera2Config);
            final OnPreviewStartListener listener = this.onPreviewStartListener;
            if (listener != null) {
                listener.onPreviewStart(size, camera2Config.cameraInfo);
            }
        });
    }

    public void notifyPreviewStop() {
        runOnMainThread(() -> {
            // The zoomer is given a null config on stop; only the start path passes one.
            zoomer.onPreviewStateChange(false, null);
            final OnPreviewStopListener listener = this.onPreviewStopListener;
            if (listener != null) {
                listener.onPreviewStop();
            }
        });
    }

    public void notifyRecordingStart(CameraSessionConfig config, File outputFile) {
        final OnRecordingStartListener listener = this.onRecordingStartListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onVideoRecordingStart(config, outputFile));
        }
    }

    public void notifyRecordingStop(File file, long durationMs, int stopReason) {
        final OnRecordingStopListener listener = this.onRecordingStopListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onVideoRecordStop(file, durationMs, stopReason));
        }
    }

    public void notifyVideoSizeSelected(Size size) {
        final OnVideoSizeSelectedListener listener = this.onVideoSizeSelectedListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onVideoSizeSelected(size));
        }
    }

    public void notifyCameraError(Throwable e) {
        // The error is reported whether or not a listener is set.
        ErrorReporter.reportError(e, null, 400);
        final ICameraErrorListener listener = this.cameraErrorListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onCameraError(e));
        }
    }

    /**
     * DO NOT DO LONG OPERATIONS HERE. listener is called on main thread!
     */
    public void notifyFpsUpdate(float fps) {
        final FpsListener listener = this.fpsListener;
        if (listener != null) {
            // Same dispatch as runOnMainThread, written inline.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                listener.onFpsUpdate(fps);
            } else {
                mainHandler.post(() -> listener.onFpsUpdate(fps));
            }
        }
    }

    public void notifyRecorderPrepared(Size videoSize, int fps, int videoBitrate, int audioBitrate) {
        final VideoRecorderHolder.RecorderPreparedListener listener = this.recorderPreparedListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onVideoRecorderPrepared(videoSize, fps, videoBitrate, audioBitrate));
        }
    }

    public void notifyErrorPreparingVideoRecorder(CameraSessionConfig config) {
        // Requires config, its camera2Config and its cameraInfo to be non-null; otherwise this
        // fails before anything is reported.
        final CameraInfo info = config.camera2Config.cameraInfo;
        Size size = config.videoSize;
        final RuntimeException e = new RuntimeException("ErrorPreparingVideoRecorder");
        // Camera and size are attached as string parameters to the report, then passed on to the
        // listener.
        Map<String, String> params = new HashMap<>();
        params.put("camera", info.toString());
        params.put("size", size.toString());
        ErrorReporter.reportError(e, params, 400);
        final ErrorPreparingVideoRecorderListener listener = this.errorPreparingVideoRecorderListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onErrorPreparingVideoRecorder(info, size));
        }
    }

    public void notifyGotPermissions() {
        final OnGotPermissionsCallback listener = this.onGotPermissionsCallback;
        if (listener != null) {
            runOnMainThread(listener::onGotCameraPermissions);
        }
    }

    public void notifyEstimateListener(RecordingEstimate recordingEstimate) {
        final OnRecordingEstimateUpdateListener listener = this.onRecordingEstimateUpdateListener;
        if (listener != null) {
            runOnMainThread(() -> listener.onRecordingEstimateUpdate(recordingEstimate));
        }
    }

    public RxPermissions getRxPermissions() {
        return rxPermission;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public AutoFitTextureView getPreviewView() {
        return previewView;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onActivityResume() {
        // Resume only takes ownership when auto-resume is on; with a preview snapshot saved, that
        // preview is restarted.
        if (autoResumePreviewAfterPaused) {
            takeCameraOwnership();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onActivityStopped() {
        final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
        // Nothing to release if no processor is held.
        if (commandProcessor == null) {
            return;
        }
        // Gives up the camera only when auto-close is on and this instance is still the
        // processor's controller.
        if (this.autoCloseCamera && this == commandProcessor.getControls()) {
            releaseCameraOwnership();
        }
    }

    @Override
    public void onVideoRecorderReleased(IVideoFileOutput output, int recorderPrevState, int stopReason) {
        // 2: the recorder was recording before it was released
        if(recorderPrevState == 2) {
            // Any other previous state produces no stop notification.
            notifyRecordingStop(output.getOutputFile(), output.getDurationMs(), stopReason);
        }
    }

    public void postCheckEstimate(CheckEstimateFreeSpaceCommand<SurfaceHolder> command, int delayMs) {
        // The field is re-read after the check because it can be cleared between the check and
        // this point.
        if(checkIsCameraOwner(false)) {
            final CameraCommandProcessor<SurfaceHolder> commandProcessor = this.commandProcessor;
            if (commandProcessor == null) {
                return;
            }
            // A null command is replaced by a fresh CheckEstimateFreeSpaceCommand; delayMs is
            // passed unchanged to postDelayedCommand.
            commandProcessor.postDelayedCommand(command == null ? new CheckEstimateFreeSpaceCommand<>(this) : command, delayMs);
        }
    }

    public void release() {
        // Ownership is not given up here; only the lifecycle observer and the saved preview
        // snapshot are dropped.
        lifecycleOwner.getLifecycle().removeObserver(this);
        this.restoreToPreviewCommand = null;
    }
}
