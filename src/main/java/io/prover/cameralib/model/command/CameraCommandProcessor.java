/*
 * Runs camera commands one at a time on a dedicated handler thread, using a deque whose head is
 * the command in progress or the next to run. postCommands appends and schedules processCommand,
 * which first expands the head into its prerequisites pushed in front of it, then runs it and
 * waits on its CommandPromise when one is returned. On success the head is removed, the state
 * integer is advanced by the command's updateState, post-run commands go to the front and the next
 * run is scheduled. On failure the queue is cleared and the state is re-derived from the camera
 * device; disconnect and error callbacks insert close or stop commands at the front.
 */
package io.prover.cameralib.model.command;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntDef;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.ISurfaceHolderBuilder;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.VideoRecorderHolder;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.util.CameraError;
import io.prover.cameralib.view.SurfacesHolderBase;
import io.prover.common.util.ErrorReporter;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class CameraCommandProcessor<SurfaceHolder extends SurfacesHolderBase> {
    public final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    public final Handler workerHandler;
    private final HandlerThread cameraThread;
    /**
     * The head stays in the deque while its promise is pending and is removed only in
     * onCommandDone, so the head is always the command that is running or about to run.
     */
    private final LinkedBlockingDeque<CameraCommand<SurfaceHolder>> commandQueue;
    protected final SurfaceHolder surfacesHolder;
    private volatile CameraControls<SurfaceHolder> controls;
    /**
     * The numeric order of CameraState matters: isPreviewRunning uses >=, so every value from
     * PREVIEW_TO_UPDATE (6) up to RECORDING (12) counts as preview running.
     */
    @CameraState
    protected int state = CameraState.NONE;
    /**
     * Taken from an OpenCameraCommand when it completes, and cleared when a CloseCameraCommand
     * completes or when onCameraClosed reports this same device.
     */
    private MyCameraDevice cameraDevice;
    private StartPreviewCommand currentStartPreviewCommand;
    private final VideoRecorderHolder videoRecorderHolder;
    /**
     * Once set, an error on any later command also shuts the thread down, because the queued
     * destroy command is dropped when the queue is cleared.
     */
    private volatile boolean destroying = false;
    /**
     * Set just before doCommand and cleared on done or error; processCommand compares it with the
     * head so extra scheduled runs don't start the same command twice.
     */
    private volatile CameraCommand executingCommand = null;
    private Exception caughtException;

    public CameraCommandProcessor(ISurfaceHolderBuilder<SurfaceHolder> builder) {
        // The holder is created before the surfaces holder because the builder receives it.
        videoRecorderHolder = new VideoRecorderHolder(this::onErrorPreparingVideoRecorder);
        commandQueue = new LinkedBlockingDeque<>();
        cameraThread = new HandlerThread("Camera thread");
        // The thread must be started before getLooper can return its looper for workerHandler.
        cameraThread.start();

        workerHandler = new Handler(cameraThread.getLooper());
        surfacesHolder = builder.createSurfaceHolder(videoRecorderHolder, this);
    }

    private void onErrorPreparingVideoRecorder(CameraSessionConfig cameraSessionConfig) {
        // Read once into a local because controls is volatile and setControls may null it from
        // another thread between the check and the call.
        CameraControls<SurfaceHolder> controls = this.controls;
        if (controls != null) {
            controls.notifyErrorPreparingVideoRecorder(cameraSessionConfig);
        }
    }

    public CameraControls getControls() {
        return controls;
    }

    /**
     * Cancels the executing command and releases camera ownership from the previous controls
     */
    public void setControls(CameraControls<SurfaceHolder> controls) {
        // Only when replacing existing controls: the running command is cancelled and the old
        // controls release ownership; the boolean tells them whether new non-null controls take
        // over.
        if (this.controls != null) {
            CameraCommand executingCommand = this.executingCommand;
            if (executingCommand != null) {
                executingCommand.cancel();
            }
            this.controls.doReleaseCameraOwnership(this, controls != null);
        }
        this.controls = controls;
    }

    public void destroy() {
        destroying = true;
        // The destroy command is queued last; its prerequisites stop recording and close the camera first
        commandQueue.offerLast(new DestroyCameraModelCommand<>(controls));
        // Runs on the camera thread; if another command is executing, this run returns at once and
        // the destroy command waits behind it.
        workerHandler.post(this::processCommand);
    }

    public void postCommands(CameraCommand... cmds) {
        for (CameraCommand cmd : cmds) {
            commandQueue.offerLast(cmd);
        }
        // A single post per call is enough, because each run handles only the head and
        // onCommandDone schedules the next run.
        workerHandler.post(this::processCommand);
    }

    public void postDelayedCommand(final CameraCommand<SurfaceHolder> cmd, long after) {
        // The command joins the queue only when the delay expires, so it runs after anything
        // queued in the meantime.
        workerHandler.postDelayed(() -> postCommands(cmd), after);
    }

    private void processCommand() {
        final CameraCommand firstCommand = commandQueue.peekFirst();
        // Returns when the queue is empty or the head is still awaiting its promise, so redundant
        // posts are harmless.
        if (firstCommand == null || firstCommand == executingCommand) return;

        // Prerequisites are placed in front of the head in list order, and the recursion asks the
        // first of them for its own prerequisites. Example: destroying while recording with
        // preview on queues StopRecording, StopPreview, Destroy; when Destroy reaches the head
        // again its prerequisites are asked once more, and it runs when the list comes back empty.
        List<CameraCommand<SurfaceHolder>> prerequisites = firstCommand.createPrerequisites(this);
        if (prerequisites != null && prerequisites.size() > 0) {
            pushCommandsFront(prerequisites);
            processCommand();
            return;
        }

        executingCommand = firstCommand;
        ErrorReporter.log("starting command " + firstCommand.getClass().getSimpleName());
        Log.d("VideoRecorderLib", "starting command " + firstCommand.getClass().getSimpleName());

        CommandPromise promise;
        try {
            // An exception thrown here goes to the error path with no promise to clean up.
            promise = firstCommand.doCommand(this);
        } catch (Exception e) {
            onErrorExecutingCommand(null, firstCommand, e);
            return;
        }

        if (promise != null) {
            // Callbacks are attached after doCommand returns; CommandPromise delivers an already
            // recorded result when a callback is attached, so a promise completed during doCommand
            // is still seen.
            promise.onDone(runPromise -> onCommandDone(runPromise, firstCommand));

            promise.onError((runPromise, e) -> onErrorExecutingCommand(runPromise, firstCommand, e));

        } else {
            // A null promise means the command finished inside doCommand.
            onCommandDone(promise, firstCommand);
        }
    }

    private void onCommandDone(CommandPromise promise, CameraCommand<SurfaceHolder> completedCommand) {
        ErrorReporter.log("done command " + completedCommand.getClass().getSimpleName());
        Log.d("VideoRecorderLib", "done command " + completedCommand.getClass().getSimpleName());
        if (promise != null) {
            promise.cleanupCallbacks();
        }
        executingCommand = null;

        // The processor keeps its device and current preview command in step with the type of
        // command that just completed.
        if (completedCommand instanceof OpenCameraCommand) {
            cameraDevice = ((OpenCameraCommand)completedCommand).getCameraDevice();

        } else if (completedCommand instanceof CloseCameraCommand) {
            cameraDevice = null;

        } else if (completedCommand instanceof StartPreviewCommand) {
            currentStartPreviewCommand = (StartPreviewCommand)completedCommand;

        } else if (completedCommand instanceof StopPreviewCommand) {
            currentStartPreviewCommand = null;
        }

        // Removes the completed command, which must still be the head; onCameraDisconnected and
        // onCameraError put the executing command back on top when they insert a close command.
        commandQueue.removeFirst();
        final int prevState = state;

        state = completedCommand.updateState(prevState);
        if (state != prevState) {
            Log.d("VideoRecorderLib", String.format(Locale.US, "Changed camera state: from %s(%d) to %s(%d)",
                    stateToName(prevState), prevState,
                    stateToName(state), state
            ));
        }

        List<CameraCommand<SurfaceHolder>> postRunCommands = completedCommand.createPostRunCommands(this);
        // Post-run commands are pushed to the front, so they run before anything queued earlier.
        pushCommandsFront(postRunCommands);

        // After doDestroy has ended the thread, no further run is scheduled.
        if (cameraThread.isAlive()) {
            workerHandler.post(this::processCommand);
        }
    }

    private void pushCommandsFront(List<CameraCommand<SurfaceHolder>> postRunCommands) {
        if (postRunCommands != null) {
            // Walks the list backwards with offerFirst so it ends up in its original order: for
            // [A, B] the deque becomes A, B, then the old head.
            for (int i = postRunCommands.size() - 1; i >= 0; i--) {
                commandQueue.offerFirst(postRunCommands.get(i));
            }
        }
    }

    /**
     * Drops every pending command, including ones callers posted, then guesses the state from the
     * device: no device gives GOT_PERMISSIONS, a running session gives RECORDING or PREVIEW
     * depending on the surfaces holder, and an open device without a session gives CAMERA_OPEN.
     */
    private void onErrorExecutingCommand(CommandPromise promise, CameraCommand cmd,  Exception e) {
        caughtException = e;
        if (promise != null) {
            promise.cleanupCallbacks();
        }
        commandQueue.clear();
        if (executingCommand != null) {
            executingCommand.cancel();
        }
        executingCommand = null;

        final int prevState = state;
        MyCameraDevice cameraDevice = this.cameraDevice;
        if (cameraDevice == null) {
            state = CameraState.GOT_PERMISSIONS;
        } else {
            if (cameraDevice.isSessionRunning()) {
                if (surfacesHolder.isRecording()) {
                    state = CameraState.RECORDING;
                } else {
                    state = CameraState.PREVIEW;
                }
            } else {
                state = CameraState.CAMERA_OPEN;
            }
        }

        ErrorReporter.log(String.format(Locale.US, "Changed camera state: from %d to %d",
                prevState,
                state
        ));
        if (state != prevState) {
            Log.d("VideoRecorderLib", String.format(Locale.US, "Changed camera state: from %d to %d",
                    prevState,
                    state
            ));
        }
        // The current controls are told first; the failed command's own controls are used only
        // when the processor has none.
        if (controls != null) {
            controls.notifyCameraError(e);
        } else if (cmd.controls != null) {
            cmd.controls.notifyCameraError(e);
        }
        // The destroy command was removed with the rest of the queue, so the thread is shut down
        // directly.
        if (destroying) {
            doDestroy();
        }
    }

    public boolean isRecording() {
        return state == CameraState.RECORDING;
    }

    public boolean isPreviewRunning() {
        return state >= CameraState.PREVIEW_TO_UPDATE;
    }

    void doDestroy() {
        // Drops all pending messages, including scheduled runs and delayed commands, before the
        // looper is told to quit.
        workerHandler.removeCallbacksAndMessages(null);
        cameraThread.quitSafely();
    }

    public boolean isFlashOn() {
        MyCameraDevice cameraDevice = this.cameraDevice;
        return cameraDevice != null && cameraDevice.isFlashEnabled();
    }

    public boolean isStabOn() {
        MyCameraDevice cameraDevice = this.cameraDevice;
        return cameraDevice != null && cameraDevice.isStabEnabled();
    }

    void onCameraClosed(MyCameraDevice cameraDevice) {
        // Compared by identity so a late close callback from an older device does not clear a
        // newer one.
        if (this.cameraDevice == cameraDevice) {
            this.cameraDevice = null;
        }
    }

    void onCameraDisconnected(MyCameraDevice cameraDevice) {
        // On the camera thread: with nothing running, a StopPreviewCommand goes to the head;
        // otherwise the executing head is popped, a CloseCameraCommand is pushed and the head is
        // put back, so the close runs right after it and removeFirst in onCommandDone still
        // removes the right command.
        workerHandler.post(() -> {
            if (executingCommand == null) {
                commandQueue.offerFirst(new StopPreviewCommand<>(controls, true));
            } else {
                CameraCommand executingCommand = commandQueue.pollFirst();
                commandQueue.offerFirst(new CloseCameraCommand<>(controls, false));
                commandQueue.offerFirst(executingCommand);
            }
            processCommand();
            if (controls != null) {
                controls.notifyCameraError(new RuntimeException("Camera disconnected"));
            }
        });
    }

    void onCameraError(MyCameraDevice cameraDevice, CameraError exception) {
        // Same queue handling as onCameraDisconnected, but the listener receives the camera's own
        // error.
        workerHandler.post(() -> {
            if (executingCommand == null) {
                commandQueue.offerFirst(new StopPreviewCommand<>(controls, true));
            } else {
                CameraCommand executingCommand = commandQueue.pollFirst();
                commandQueue.offerFirst(new CloseCameraCommand<>(controls, false));
                commandQueue.offerFirst(executingCommand);
            }
            processCommand();
            CameraControls<SurfaceHolder> controls = this.controls;
            if (controls != null) {
                controls.notifyCameraError(exception);
            }
        });
    }

    public MyCameraDevice getCameraDevice() {
        return cameraDevice;
    }

    public SurfaceHolder getSurfacesHolder() {
        return surfacesHolder;
    }

    @CameraState
    public int getState() {
        return state;
    }

    public StartPreviewCommand getCurrentStartPreviewCommand() {
        return currentStartPreviewCommand;
    }

    public CameraCommand getCurrentCommand() {
        return executingCommand;
    }

    public VideoRecorderHolder getVideoRecorderHolder() {
        return videoRecorderHolder;
    }

    public VideoRecorderOutput createVideoOutput(CameraSessionConfig cameraSessionConfig, File video) throws Exception {
        try {
            return videoRecorderHolder.create(cameraSessionConfig, video, controls);
        }
        catch (Exception e) {
            // The failure is reported and then rethrown to the caller, usually a command whose
            // exception then goes to the error path.
            ErrorReporter.reportError(e, null);
            throw e;
        }
    }

    public void onRecordTargetReleased(IVideoFileOutput recordTarget) {
        videoRecorderHolder.onRecordTargetReleased(recordTarget);
    }

    public void setRecorderPreparedListener(VideoRecorderHolder.RecorderPreparedListener recorderPreparedListener) {
        videoRecorderHolder.setRecorderPreparedListener(recorderPreparedListener);
    }

    public void updateVideoOutputOrientation(CameraSessionConfig newConfig) {
        postCommands(new UpdateVideoOutputOrientationCommand<>(controls, newConfig));
    }

    /**
     * Used only for log text; a value outside CameraState gives "unknown".
     */
    private static String stateToName(int state) {
        switch (state) {
            case CameraState.CAMERA_OPEN:
                return "CAMERA_OPEN";
            case CameraState.PREVIEW:
                return "PREVIEW";
            case CameraState.GOT_PERMISSIONS:
                return "GOT_PERMISSIONS";
            case CameraState.NONE:
                return "NONE";
            case CameraState.OPENING_CAMERA:
                return "OPENING_CAMERA";
            case CameraState.REQUESTING_PERMISSIONS:
                return "REQUESTING_PERMISSIONS";
            case CameraState.STARTING_PREVIEW:
                return "STARTING_PREVIEW";
            case CameraState.DESTROYED:
                return "DESTROYED";
            case CameraState.RECORDING_CAMERA_CLOSING:
                return "RECORDING_CAMERA_CLOSING";
            case CameraState.RECORDING_CAMERA_OPENING:
                return "RECORDING_CAMERA_OPENING";
            case CameraState.PREVIEW_TO_UPDATE:
                return "PREVIEW_TO_UPDATE";
            case CameraState.RECORDING_CAMERA_CLOSED:
                return "RECORDING_CAMERA_CLOSED";
            case CameraState.RECORDING_CAMERA_OPEN_NO_SESSION:
                return "RECORDING_CAMERA_OPEN_NO_SESSION";
            case CameraState.RECORDING:
                return "RECORDING";

            default:
                return "unknown";
        }
    }

    public boolean isCameraChangingState() {
        return false;
    }

    @IntDef({CameraState.DESTROYED, CameraState.NONE, CameraState.REQUESTING_PERMISSIONS, CameraState.GOT_PERMISSIONS,
            CameraState.OPENING_CAMERA, CameraState.CAMERA_OPEN, CameraState.STARTING_PREVIEW,
            CameraState.PREVIEW_TO_UPDATE, CameraState.PREVIEW, CameraState.RECORDING_CAMERA_CLOSING,
            CameraState.RECORDING_CAMERA_CLOSED, CameraState.RECORDING_CAMERA_OPENING,
            CameraState.RECORDING_CAMERA_OPEN_NO_SESSION, CameraState.RECORDING})
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.METHOD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraState {
        // The only negative value, so DESTROYED is below every other state in the >= comparison.
        int DESTROYED = -1;
        int NONE = 0;
        int REQUESTING_PERMISSIONS = 1;
        int GOT_PERMISSIONS = 2;
        int OPENING_CAMERA = 3;
        int CAMERA_OPEN = 4;
        int STARTING_PREVIEW = 5;
        int PREVIEW_TO_UPDATE = 6;
        int PREVIEW = 7;
        int RECORDING_CAMERA_CLOSING = 8;
        int RECORDING_CAMERA_CLOSED = 9;
        int RECORDING_CAMERA_OPENING = 10;
        int RECORDING_CAMERA_OPEN_NO_SESSION = 11;
        int RECORDING = 12;
    }
}
