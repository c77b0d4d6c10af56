/*
 * Starts or reuses the camera preview session and gives the renderer a video recorder output.
 * Prerequisites first request permissions and open or switch the camera. doCommand then updates
 * the renderer and, when the session must be restarted, starts a video session whose callbacks
 * settle a StartVideoSessionPromise. On success that promise attaches an output if none was made
 * yet and notifies the controls, all on the worker handler. Post-run commands reapply the
 * processor's stabilization and flash settings.
 */
package io.prover.cameralib.model.command;

import android.os.Environment;
import android.util.DisplayMetrics;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.Camera2Config;
import io.prover.cameralib.camera2.IVideoSessionFailedListener;
import io.prover.cameralib.camera2.IVideoSessionStartedListener;
import io.prover.cameralib.camera2.MyCameraDevice;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.camera2.VideoSessionWrapper;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.util.FileUtil;
import io.prover.cameralib.view.AutoFitTextureView;
import io.prover.cameralib.view.SurfacesHolderBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartPreviewCommand<S extends SurfacesHolderBase> extends CameraCommand<S>
{
    private final CameraControls<S> controls;
    private final CameraInfo camera;
    private final File outputFile;
    private final AutoFitTextureView previewView;
    private final Size requestedVideoSize;
    private final Size previewSize;
    private final boolean renderToScreen;
    /**
     * Progress marker set by doCommand and the session promise: -1 skipped because recording, -2
     * renderer updated without a new session, 1 renderer being updated, 3 session start requested,
     * 4 session started.
     */
    private int state = 0;

    public StartPreviewCommand(CameraControls<S> controls, Size videoSize, CameraInfo camera, File outputFile, boolean renderToScreen) {
        super(controls);
        this.controls = controls;
        // A null video size means Full HD.
        this.requestedVideoSize = videoSize == null ? Size.FullHD() : videoSize;
        this.camera = camera;
        this.outputFile = outputFile;
        this.previewView = controls.getPreviewView();
        this.renderToScreen = renderToScreen;
        Size pSize = new Size(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
        // view not measured yet: fall back to the display size
        if (pSize.width < 100 || pSize.height < 100) {
            // Example: an unmeasured view reports 0 by 0 and fails the 100 px check, so the
            // preview size becomes the display's width and height in pixels.
            DisplayMetrics metrics = previewView.getResources().getDisplayMetrics();
            pSize = new Size(metrics.widthPixels, metrics.heightPixels);
        }
        this.previewSize = pSize;
    }

    /**
     * Builds the commands that must run first, in order. Permissions come first when the processor
     * state is below GOT_PERMISSIONS. Then comes an open when no device exists, or a close
     * followed by an open when a different camera was asked for. A null camera with a device
     * already open keeps that device. Returns null instead of an empty list.
     */
    @Override
    public List<CameraCommand<S>> createPrerequisites(CameraCommandProcessor processor) {
        MyCameraDevice currentCamera = processor.getCameraDevice();
        List<CameraCommand<S>> commands = new ArrayList<>(2);

        // Permissions are requested only while the processor state is below GOT_PERMISSIONS.
        if (processor.getState() < CameraCommandProcessor.CameraState.GOT_PERMISSIONS) {
            commands.add(new RequestPermissionsCommand(controls));
        }

        if (currentCamera == null) {
            commands.add(new OpenCameraCommand(controls, camera));

        } else if (camera != null && !currentCamera.camera2Config.cameraInfo.equals(camera)) {
            // The current device is closed before the requested camera is opened, so only one
            // camera is in use at a time.
            commands.add(new CloseCameraCommand(controls, false));
            commands.add(new OpenCameraCommand(controls, camera));
        }
        return commands.size() == 0 ? null : commands;
    }

    /**
     * Queues a stabilization command and then a flash command, built from the processor's current
     * settings, so both are applied to the camera after the preview has started.
     */
    @Override
    public List<CameraCommand<S>> createPostRunCommands(CameraCommandProcessor processor) {
        List<CameraCommand<S>> commands = new ArrayList<>();
        commands.add(new SetStabEnabledCommand(controls, processor.isStabOn()));
        commands.add(new SetFlashOnOffCommand(controls, processor.isFlashOn()));
        return commands;
    }

    @Override
    public CommandPromise doCommand(final CameraCommandProcessor<S> processor) throws Exception {

        // A running recording must not be disturbed, so the command ends at once without touching
        // the session.
        if (processor.getVideoRecorderHolder().isRecording()) {
            state = -1;
            return null;
        }

        MyCameraDevice cameraDevice = processor.getCameraDevice();
        if (cameraDevice == null) {
            throw new NullPointerException("cameraDevice should not be null here");
        }
        logd("Starting camera preview: size: %dx%d, camera: %s, file: %s",
                this.requestedVideoSize.width, this.requestedVideoSize.height, cameraDevice.camera2Config.cameraId, this.outputFile == null ? "default" : this.outputFile.getPath());
        CameraSessionConfig sessionConfig = new CameraSessionConfig(cameraDevice.camera2Config,
                controls.getActivity(), requestedVideoSize, previewSize);
        S surfacesHolder = processor.getSurfacesHolder();
        RenderHandler renderHandler = surfacesHolder.renderHandler();
        // A new session is needed when the renderer or the camera session is not running, there is
        // no render handler, or the computed config differs from the holder's. Because of
        // short-circuiting, renderHandler is non-null whenever this is false, which the next check
        // relies on.
        boolean needStartSession = !surfacesHolder.isRendererReady() || !cameraDevice.isSessionRunning()
                || renderHandler == null || !sessionConfig.equals(surfacesHolder.getSessionConfig());

        // Nothing to do when the session is current and already has a recorder target.
        if (!needStartSession && renderHandler.hasRecorderTarget()) {
            logd("Camera session already running");
            return null;
        }

        state = 1;
        VideoRecorderOutput recorderOutput = null;
        // No output is made here when rendering to screen; StartVideoSessionPromise creates one
        // after the session starts. Otherwise the output is created first so the renderer is set
        // up with it.
        if (!this.renderToScreen) {
            recorderOutput = processor.createVideoOutput(sessionConfig, this.getOutputFile());
        }
        final VideoRecorderOutput oldOutput = recorderOutput;

        // The renderer is updated before any session start in both branches, so a reused session
        // still gets the new output.
        surfacesHolder.startUpdateRenderer(sessionConfig, oldOutput, this.renderToScreen, new OldOutputReleasedHandler<S>(processor, controls));

        if (needStartSession) {
            final CameraSessionConfig fSessionConfig = sessionConfig;

            StartVideoSessionPromise promise = new StartVideoSessionPromise(processor, controls, fSessionConfig, oldOutput);

            IVideoSessionStartedListener startedListener = new SessionStartedCallback(promise);
            IVideoSessionFailedListener failListener = new SessionFailedCallback(promise);

            state = 3;
            // A renderToScreen session uses only the renderer input texture. Otherwise the screen
            // texture must also be ready. If it is not, the failure goes straight to the promise,
            // which is still returned, already failed.
            if (this.renderToScreen) {
                cameraDevice.startVideoSession(startedListener, failListener, fSessionConfig, surfacesHolder.getRendererInputTexture());
            } else if (surfacesHolder.isScreenTextureReady()) {
                cameraDevice.startVideoSession(startedListener, failListener, fSessionConfig, surfacesHolder.getPreviewSurfaceTexture(), surfacesHolder.getRendererInputTexture());
            } else {
                failListener.onVideoSessionFailed(new IllegalStateException("Screen texture is not ready"));
            }
            return promise;
        } else {
            // The session is reused: the renderer update above was enough and there is nothing to
            // wait for.
            state = -2;
            return null;
        }
    }

    /**
     * Uses the caller's file when one was given. Otherwise it asks FileUtil.findSuitableFileName
     * for a name based on temp.mp4, in a folder named after the app package under the public DCIM
     * directory.
     */
    private File getOutputFile() {
        if (outputFile != null) {
            return outputFile;
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), controls.getActivity().getPackageName());
            return FileUtil.findSuitableFileName(new File(dir, "temp.mp4"));
        }
    }

    @Override
    public int updateState(int state) {
        // Always sets PREVIEW, whatever the input.
        return CameraCommandProcessor.CameraState.PREVIEW;
    }

    /**
     * Turns the device's session-started callback into finishing the promise; the video session
     * object itself is not kept.
     */
    private static class SessionStartedCallback implements IVideoSessionStartedListener
    {
        private final CommandPromise promise;

        public SessionStartedCallback(CommandPromise promise) {
            this.promise = promise;
        }

        @Override
        public void onVideoSessionStarted(VideoSessionWrapper videoSession) {
            promise.notifyDone();
        }
    }

    /**
     * Turns the session-failure callback into failing the promise with the reported exception.
     */
    private static class SessionFailedCallback implements IVideoSessionFailedListener
    {
        private final CommandPromise promise;

        public SessionFailedCallback(CommandPromise promise) {
            this.promise = promise;
        }

        @Override
        public void onVideoSessionFailed(Exception e) {
            promise.notifyError(e);
        }
    }

    /**
     * Promise whose completion is moved onto the worker handler, so the recorder output is
     * attached and the controls notified before anyone waiting sees the command done.
     */
    private class StartVideoSessionPromise extends CommandPromise
    {
        private final CameraCommandProcessor<S> processor;
        private final CameraControls<S> controls;
        private final CameraSessionConfig cameraSessionConfig;
        private final VideoRecorderOutput output;

        public StartVideoSessionPromise(CameraCommandProcessor<S> processor, CameraControls<S> controls, CameraSessionConfig fSessionConfig, VideoRecorderOutput oldOutput) {
            super(processor.workerHandler);
            this.processor = processor;
            this.controls = controls;
            this.cameraSessionConfig = fSessionConfig;
            this.output = oldOutput;
        }

        @Override
        protected void doNotifyDone() {
            processor.workerHandler.post(() -> {
                StartPreviewCommand.this.state = 4;
                VideoRecorderOutput nOutput = this.output;
                Camera2Config camera2Config = cameraSessionConfig.camera2Config;
                // Only renderToScreen runs arrive here without an output. Creating and attaching
                // one now can fail, and that turns the success into an error instead of calling
                // the base completion.
                if (nOutput == null) {
                    try {
                        nOutput = processor.createVideoOutput(cameraSessionConfig, getOutputFile());
                        OldOutputReleasedHandler releasedHandler = new OldOutputReleasedHandler<>(processor, controls);
                        processor.surfacesHolder.renderHandler().setRecorderTarget(nOutput, releasedHandler);
                    } catch (Exception e) {
                        notifyError(e);
                        return;
                    }
                }
                if (nOutput != null) {
                    File outputFile = nOutput.getOutputFile();
                    logd("Camera preview started: size: %dx%d, camera: %s, file: %s",
                            cameraSessionConfig.videoSize.width, cameraSessionConfig.videoSize.height, camera2Config.cameraId, outputFile.getPath());
                }
                // The controls hear of the preview start before super.doNotifyDone finishes the
                // promise.
                controls.notifyPreviewStart(cameraSessionConfig.videoSize, camera2Config);

                super.doNotifyDone();
            });
        }
    }
}
