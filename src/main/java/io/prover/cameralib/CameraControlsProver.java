/*
 * Adapts the shared camera controls for swype-code detection. Almost every setter first checks
 * camera ownership and then queues a command object on the command processor instead of changing
 * state directly, so changes take effect in posting order. The logger and detector listener live
 * in volatile fields and are handed to the surfaces holder when ownership is taken, then cleared
 * from it on release. getCameraSessionConfig caches a wrapper around the holder's session config
 * and capture size, and rebuilds it only when either one changes. Stopping a recording is
 * expressed as a processing-mode change, optionally followed by a preview stop.
 */
package io.prover.cameralib;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.commands.AddNextSwypeStepCommand;
import io.prover.cameralib.commands.CaptureDetectorFramesCommand;
import io.prover.cameralib.commands.ProverStartRecorderCommand;
import io.prover.cameralib.commands.ResetDetectorCommand;
import io.prover.cameralib.commands.SetCameraAlphaCommand;
import io.prover.cameralib.commands.SetCameraBackgroundColorCommand;
import io.prover.cameralib.commands.SetCaptureSizeCommand;
import io.prover.cameralib.commands.SetFadeCameraCommand;
import io.prover.cameralib.commands.SetInvertTrajectoryCommand;
import io.prover.cameralib.commands.SetProcessingModeCommand;
import io.prover.cameralib.commands.SetSwypeCodeCommand;
import io.prover.cameralib.commands.SetTrajectoryModeCommand;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.command.CameraCommand;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.model.command.StartRecordingCommand;
import io.prover.cameralib.model.command.StopPreviewCommand;
import io.prover.cameralib.model.command.StopRecordingCommand;
import io.prover.common.model.ILogger;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.model.ISwypeCode;

import java.io.File;

public class CameraControlsProver extends CameraControls<SurfaceHolderProver> implements ICameraControlsProver2 {
    /**
     * Cache returned by getCameraSessionConfig. It is volatile so that a rebuilt instance is seen
     * by callers on other threads.
     */
    private volatile CameraSessionConfigProver configProver;
    private volatile ILogger logger;
    private volatile IDetectorListener detectorListener;

    public CameraControlsProver(ICameraSingletone<SurfaceHolderProver> cameraSingletone,
                                Activity activity, LifecycleOwner lifecycleOwner) {
        super(cameraSingletone, activity, lifecycleOwner);
        // Preview is not resumed automatically after a pause here, unlike the crowd-filming
        // controls.
        autoResumePreviewAfterPaused = false;
    }

    @Override
    public void takeCameraOwnership() {
        // Holds the same class-wide lock as the crowd-filming controls. Whatever logger and
        // listener are stored at this moment are installed, including null.
        synchronized (CameraCommandProcessor.class) {
            super.takeCameraOwnership();

            SurfaceHolderProver surfacesHolder = commandProcessor.getSurfacesHolder();
            surfacesHolder.setDetectorListener(detectorListener);
            surfacesHolder.setLogger(logger);
        }
    }

    @Override
    public void doReleaseCameraOwnership(CameraCommandProcessor<SurfaceHolderProver> commandProcessor,
                                    boolean closePreviewSurface) {
        // Both are removed before the base release, so the holder given up stops reporting to this
        // instance's listener and logger.
        commandProcessor.getSurfacesHolder().setDetectorListener(null);
        commandProcessor.getSurfacesHolder().setLogger(null);

        super.doReleaseCameraOwnership(commandProcessor, closePreviewSurface);
    }

    @Override
    public void startVideoRecording(){
        if(checkIsCameraOwner(true)) {
            // Nothing is queued when the ownership check fails; the same pattern applies to the
            // setters below.
            postCommands(new ProverStartRecorderCommand(this));
        }
    }

    @Override
    public void setTrajectoryMode(int mode, boolean isVideoRecording){
        if(checkIsCameraOwner(true)) {
            postCommands(new SetTrajectoryModeCommand(this, mode, isVideoRecording));
        }
    }

    @Override
    public void setInvertTrajectory(boolean invert, boolean swapped) {
        if(checkIsCameraOwner(true)) {
            postCommands(new SetInvertTrajectoryCommand(this, invert, swapped));

            // Besides queuing the command, this sets the values on the holder directly on the
            // calling thread, so the holder has them before the queued command runs.
            CameraCommandProcessor<SurfaceHolderProver> commandProcessor = this.commandProcessor;
            if (commandProcessor != null) {
                commandProcessor.getSurfacesHolder().setInvertTrajectory(invert, swapped);
            }
        }
    }

    @Override
    public void setProcessingMode(boolean renderToRecorder, boolean captureFrames, boolean continuePreview) {
        if(checkIsCameraOwner(true)) {
            // The null fills the slot where stopVideoRecording passes its renameTo file.
            postCommands(new SetProcessingModeCommand(this, null,
                    renderToRecorder, captureFrames, continuePreview));
        }
    }

    @Override
    public void setCaptureSize(Size captureSize, int captureMode){
        if(checkIsCameraOwner(true)) {
            postCommands(new SetCaptureSizeCommand(this, captureSize, captureMode));
        }
    }

    @Override
    public void setFadeCamera(boolean fade){
        // This is the only method in this class that calls checkIsCameraOwner with false; the
        // meaning of that flag is defined in the base class.
        if(checkIsCameraOwner(false)) {
            postCommands(new SetFadeCameraCommand(this, fade));
        }
    }

    @Override
    public void setAlpha(float alpha){
        if(checkIsCameraOwner(true)) {
            postCommands(new SetCameraAlphaCommand(this, alpha));
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor){
        if(checkIsCameraOwner(true)) {
            postCommands(new SetCameraBackgroundColorCommand(this, backgroundColor));
        }
    }

    @Override
    public CameraSessionConfigProver getCameraSessionConfig() {
        CameraCommandProcessor<SurfaceHolderProver> commandProcessor = this.commandProcessor;
        if (commandProcessor == null) {
            return null;
        }
        CameraSessionConfig cameraSessionConfig = commandProcessor.getSurfacesHolder().getSessionConfig();
        if (cameraSessionConfig != null) {
            Size captureSize = commandProcessor.getSurfacesHolder().getCaptureSize();
            // On the first call the cache is null, so equals fails and the short-circuit prevents
            // configProver.captureSize from being read. Example: the cached size 1920x1080 and a
            // holder size of 1080x1920 count as equal ignoring rotation, so the cached instance is
            // returned.
            if (cameraSessionConfig.equals(configProver) &&
                    configProver.captureSize.equalsIgnoringRotation(captureSize)) {
                return configProver;
            } else {
                // Assigns the cache and returns the new instance in one step.
                return configProver = new CameraSessionConfigProver(cameraSessionConfig, captureSize);
            }
        } else {
            // Null while the holder has no session config yet.
            return null;
        }
    }

    @Override
    public boolean isStartingStoppingRecorder() {
        CameraCommandProcessor<SurfaceHolderProver> commandProcessor = this.commandProcessor;
        if (commandProcessor == null) {
            return false;
        }
        // Only the command currently running is checked; start or stop commands still waiting in
        // the queue do not make this true.
        CameraCommand currentCommand = commandProcessor.getCurrentCommand();
        return currentCommand instanceof StopRecordingCommand ||
                currentCommand instanceof StartRecordingCommand;
    }

    @Override
    public void resetDetector(boolean resetMatcher) {
        if(checkIsCameraOwner(true)) {
            postCommands(new ResetDetectorCommand(this, resetMatcher));
        }
    }

    @Override
    public void setSwypeCode(ISwypeCode code){
        if(checkIsCameraOwner(true)) {
            postCommands(new SetSwypeCodeCommand(this, code));
        }
    }

    @Override
    public void addSwypeCodeStep(int code, int startOffset){
        if(checkIsCameraOwner(true)) {
            postCommands(new AddNextSwypeStepCommand(this, code, startOffset));
        }
    }

    @Override
    public void storeFrames(int stepCount) {
        if(checkIsCameraOwner(true)) {
            postCommands(new CaptureDetectorFramesCommand(this, stepCount));
        }
    }

    //stored here and handed to the surfaces holder in takeCameraOwnership
    @Override
    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public void setDetectorListener(IDetectorListener detectorListener) {
        // Like the logger, it does not reach a holder that is already owned; it takes effect at
        // the next takeCameraOwnership.
        this.detectorListener = detectorListener;
    }

    @Override
    public void stopVideoRecording(final File renameTo, boolean continuePreview, int stopReason, boolean beReadyForRecording) {
        if(checkIsCameraOwner(true)) {
            // Recording is stopped by turning off both recorder rendering and frame capture,
            // carrying renameTo. Without continuePreview, a StopPreviewCommand is posted in the
            // same call after the mode change, so the preview stops only after the mode has
            // switched.
            if (continuePreview) {
                postCommands(new SetProcessingModeCommand(this, renameTo, false, false, continuePreview));
            } else {
                postCommands(new SetProcessingModeCommand(this, renameTo, false, false, continuePreview),
                        new StopPreviewCommand<>(this, true));
            }
        }
    }
}
