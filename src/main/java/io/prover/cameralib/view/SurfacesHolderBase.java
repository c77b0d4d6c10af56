/*
 * Connects a camera renderer thread to an on-screen preview texture view and to an optional video
 * recorder output, keeping both in line with the current session configuration. setPreviewView
 * wraps the view in a texture holder whose callbacks feed ready, resize and destroy events into
 * the render handler and the registered listeners. startUpdateRenderer creates and starts a
 * renderer when none runs, or otherwise swaps only its recorder target. stopRenderer shuts the
 * renderer down and clears the session config. A screen rotation change rewrites the session
 * config and, when not recording, the renderer's rotation and the output orientation; subclasses
 * supply the renderer through createRenderer.
 */
package io.prover.cameralib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.ICameraErrorListener;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.exception.BadVideoRecorderTargetException;
import io.prover.cameralib.exception.StartRecorderException;
import io.prover.cameralib.gl.CameraRendererBase;
import io.prover.cameralib.gl.IVideoOutputReleasedCallback;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.SurfaceTextureHolder;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.common.util.ErrorReporter;

public abstract class SurfacesHolderBase<T extends CameraRendererBase> implements ISurfacesHolder {
	public static final boolean SETTINGS_RENDER_TO_SCREEN = true;
	/**
	 * Main-looper handler for listener callbacks and for preview view layout changes.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final CameraCommandProcessor processor;
	protected boolean logRenderTime = false;
	protected volatile Activity activity;
	/**
	 * Swapped out under the instance lock in stopRenderer and read under it in isRendererReady;
	 * null while no renderer runs.
	 */
	protected T mCameraRenderer;
	private volatile OnPreviewTextureReadyListener onPreviewTextureReadyListener;
	private volatile OnPreviewTextureDestroyedListener previewTextureDestroyedListener;
	/**
	 * Null while no preview view is attached.
	 */
	private SurfaceTextureHolder<AutoFitTextureView> screenOutput;
	private volatile OnRendererSizeChangedListener onRendererSizeChangedListener;
	protected volatile CameraSessionConfig sessionConfig;
	/**
	 * When true, the renderer draws to the preview texture and the view is not resized; when
	 * false, the view is sized to the preview aspect ratio.
	 */
	private volatile boolean renderToScreen = true;
	private volatile ICameraErrorListener cameraErrorListener;
	/**
	 * Remembered so that a renderer created later gets the last mode that was set.
	 */
	private int renderMode = 1;
	private volatile ICameraControls2.FpsListener fpsListener;

	public SurfacesHolderBase(Context context, CameraCommandProcessor processor) {
		this.context = context.getApplicationContext();
		this.processor = processor;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setPreviewView(AutoFitTextureView textureView) {
		if(screenOutput != null) {
			// Detaches the old holder's callbacks so a replaced view no longer reaches this
			// object.
			screenOutput.setOnSurfaceTextureReadyListener(null).setOnSurfaceTextureDestroyedListener(null).setOnSurfaceTextureSizeChangedListener(null);
		}

		if(textureView != null) {
			screenOutput = new SurfaceTextureHolder<>(textureView)
					.setOnSurfaceTextureReadyListener((texture, width, height) -> onScreenTextureReady(texture, width, height))
					.setOnSurfaceTextureSizeChangedListener((width, height) -> onScreenTextureSizeChanged(width, height))
					.setOnSurfaceTextureDestroyedListener(() -> {
						final RenderHandler renderHandler = renderHandler();
						if(renderHandler != null) {
							renderHandler.setScreenTarger(null);
						}
						if(previewTextureDestroyedListener != null) {
							previewTextureDestroyedListener.onPreviewTextureDestroyed();
						}
					});

			// Posted so the listener learns of a texture that was already available before the
			// holder could report it; skipped if the view has no texture yet.
			handler.post(() -> {
				final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
				final OnPreviewTextureReadyListener onPreviewTextureReadyListener = this.onPreviewTextureReadyListener;
				if(surfaceTexture != null && onPreviewTextureReadyListener != null) {
					onPreviewTextureReadyListener.onPreviewTextureReady(surfaceTexture);
				}
			});
		} else {
			screenOutput = null;
		}

		// Any running renderer is retargeted at once; a null view clears its screen target.
		RenderHandler renderHandler = renderHandler();
		if(renderHandler != null) {
			renderHandler.setScreenTarger(screenOutput);
		}
	}

	private void onScreenTextureReady(SurfaceTexture surfaceTexture, int width, int height) {
		RenderHandler renderHandler = renderHandler();
		// The screen target is attached only when rendering to screen was requested when the
		// renderer started.
		if(renderToScreen && renderHandler != null) {
			renderHandler.setScreenTarger(screenOutput);
		}

		if(onPreviewTextureReadyListener != null) {
			onPreviewTextureReadyListener.onPreviewTextureReady(surfaceTexture);
		}
	}

	public void notifyScreenSizeAndOrientationChaned() {
		if(screenOutput != null) {
			onScreenTextureSizeChanged(screenOutput.getWidth(), screenOutput.getHeight());
		}
	}

	private void onScreenTextureSizeChanged(int width, int height) {
		// Without an activity the display rotation cannot be read, so the event is dropped,
		// including the render handler size update.
		final Activity activity = this.activity;
		if(activity == null) {
			return;
		}

		int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		RenderHandler renderHandler = renderHandler();
		SurfaceTextureHolder<AutoFitTextureView> surfaceTextureHolder = screenOutput;
		CameraSessionConfig sessionConfig = this.sessionConfig;
		// A rotation that differs from the session's yields a rotated config. The renderer
		// rotation and video output orientation change only when not recording, so an ongoing
		// recording keeps its orientation. The view and the size listener are updated in either
		// case.
		if(sessionConfig != null && screenRotation != sessionConfig.screenRotation) {
			sessionConfig = sessionConfig.rotateTo(screenRotation);
			this.sessionConfig = sessionConfig;
			if(renderHandler != null && !isRecording()) {
				renderHandler.updateRotation(sessionConfig.screenRotationAngle);
				processor.updateVideoOutputOrientation(sessionConfig);
			}
			if(surfaceTextureHolder != null) {
				surfaceTextureHolder.textureView.configurePreviewSize(sessionConfig.videoSize, !renderToScreen);
				surfaceTextureHolder.textureView.configureTransform(activity, sessionConfig.previewSize, width, height);
			}
			if(onRendererSizeChangedListener != null) {
				onRendererSizeChangedListener.onRendererSizeSelected(sessionConfig.videoSize, true);
			}
		} else if (sessionConfig != null && surfaceTextureHolder != null) {
			surfaceTextureHolder.textureView.configureTransform(activity, sessionConfig.previewSize, width, height);
		}
		// The renderer is told the new texture size on every change that gets past the activity
		// check.
		if(renderHandler != null) {
			renderHandler.updateScreenTextureSize(width, height);
		}
	}

	/**
	 * @return screen texture view OpenGL texture, with buffer size set to the preview size in camera orientation
	 */
	public SurfaceTexture getPreviewSurfaceTexture() {
		// The field is read into a local once, so a concurrent setPreviewView cannot null it
		// between the check and its use.
		final SurfaceTextureHolder<AutoFitTextureView> screenOutput = this.screenOutput;
		if(screenOutput == null) {
			return null;
		}
		SurfaceTexture texture = screenOutput.textureView.getSurfaceTexture();
		CameraSessionConfig sessionConfig = this.sessionConfig;
		if(texture != null && sessionConfig != null) {
			Size bufferSize = sessionConfig.getPreviewSizeWithCameraOrientation();
			// The getter sets the buffer size as a side effect, so every caller receives a texture
			// sized for the current session.
			texture.setDefaultBufferSize(bufferSize.width, bufferSize.height);
		}
		return texture;
	}

	/**
	 * @return returns offscreen OpenGL texture (owned by the current renderer instance) captured from camera, with buffer size set to cameraVideoSize
	 */
	public SurfaceTexture getRendererInputTexture() {
		CameraSessionConfig sessionConfig = this.sessionConfig;
		// Null until a renderer is ready and a session config is set.
		if(!isRendererReady() || sessionConfig == null) {
			return null;
		}

		SurfaceTexture texture = mCameraRenderer.getInputTexture();
		texture.setDefaultBufferSize(sessionConfig.cameraVideoSize.width, sessionConfig.cameraVideoSize.height);
		Log.d("VideoRecorderLib", String.format("return video recorder texture: %dx%d", sessionConfig.cameraVideoSize.width, sessionConfig.cameraVideoSize.height));
		return texture;
	}

	public boolean isScreenTextureReady() {
		final SurfaceTextureHolder<AutoFitTextureView> screenOutput = this.screenOutput;
		return screenOutput != null && screenOutput.textureView.isAvailable();
	}

	public boolean isRendererReady() {
		synchronized(this) {
			return mCameraRenderer != null && mCameraRenderer.isReady();
		}
	}

	public void stopRenderer(IVideoOutputReleasedCallback callback) {
		CameraRendererBase renderer;

		synchronized(this) {
			// Taking and clearing the renderer under the lock means only one of several concurrent
			// callers shuts it down.
			renderer = mCameraRenderer;
			mCameraRenderer = null;
		}

		if(renderer != null) {
			RenderHandler renderHandler = renderer.getRenderHandler();
			// Recorder and screen targets are cleared before shutdown is sent; the callback goes
			// to clearRecorderTarget.
			renderHandler.clearRecorderTarget(callback);
			renderHandler.setScreenTarger(null);
			renderer.getRenderHandler().sendShutdown();
			if(Thread.currentThread() != renderer) { // the renderer thread must not wait for itself
				renderer.waitToStop();
			}
			// The session config is cleared only when a renderer was actually stopped.
			sessionConfig = null;
		}
	}

	public void startUpdateRenderer(CameraSessionConfig sessionConfig, VideoRecorderOutput videoRecorderOutput, boolean renderToScreen, IVideoOutputReleasedCallback callback) throws BadVideoRecorderTargetException {
		RenderHandler renderHandler = renderHandler();
		// The new config is stored before either branch, so the holder reports the new session
		// even when an existing renderer is kept.
		this.sessionConfig = sessionConfig;
		if(renderHandler == null) {
			this.renderToScreen = renderToScreen;
			// No renderer: create one and apply the stored logging and fps settings. Give it a
			// recorder target, or only the video size, and attach the screen if its texture is
			// ready. Then start it and block until it is running.
			mCameraRenderer = createRenderer(context, sessionConfig);
			mCameraRenderer.setUncaughtExceptionHandler((thread, throwable) -> this.handleRenderException(thread, throwable));
			mCameraRenderer.setLogRenderTime(logRenderTime).setFpsListener(fpsListener);
			if(videoRecorderOutput != null) {
				mCameraRenderer.setRecorderTarget(videoRecorderOutput, null);
			} else {
				mCameraRenderer.setVideoSize(this.sessionConfig.videoSize);
			}
			if(this.renderToScreen && isScreenTextureReady()) {
				mCameraRenderer.setScreenTarget(screenOutput);
			}
			mCameraRenderer.start(sessionConfig.screenRotationAngle).waitToStart();
			onRendererStart(mCameraRenderer);
			renderHandler = mCameraRenderer.getRenderHandler();
		} else {
			// A renderer is already running, so only the recorder target is replaced, with the
			// callback passed along.
			renderHandler.setRecorderTarget(videoRecorderOutput, callback);
		}

		// Render mode and camera timebase are applied in both branches.
		renderHandler.setRenderMode(renderMode);
		renderHandler.setCameraTimebase(sessionConfig.camera2Config.cameraInfo.timeSource);

		if(onRendererSizeChangedListener != null) {
			onRendererSizeChangedListener.onRendererSizeSelected(sessionConfig.videoSize, false);
		}

		// This is posted to the main thread handler, since it changes the preview view layout.
		handler.post(this::updateScreenOutputSize);

		// A renderer started or kept above must report ready here; otherwise the error is logged
		// and thrown.
		if(!isRendererReady()) {
			ErrorReporter.log("Renderer should be already ready here", new Exception());
			throw new RuntimeException("Renderer should be already ready here");
		}
	}

	public boolean startVideoRecoding() throws StartRecorderException {
		RenderHandler renderHandler = renderHandler();
		CameraSessionConfig sessionConfig = this.sessionConfig;
		// Returns false and starts nothing unless a renderer, a session config and a recorder
		// target all exist. The recorder target is started before startRecorderOutput is sent.
		if(renderHandler != null && sessionConfig != null && renderHandler.hasRecorderTarget()) {
			renderHandler.getRecorderTarget().start();
			renderHandler.startRecorderOutput();
			return true;
		}
		return false;
	}

	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		T renderer = this.mCameraRenderer;
		if(renderer != null) {
			renderer.setRenderMode(renderMode);
		}
	}

	public SurfacesHolderBase setFpsListener(ICameraControls2.FpsListener fpsListener) {
		CameraRendererBase mCameraRenderer;
		// The listener is stored and the renderer read under the lock, then the listener is
		// forwarded to the renderer outside it.
		synchronized(this) {
			this.fpsListener = fpsListener;
			mCameraRenderer = this.mCameraRenderer;
		}
		if(mCameraRenderer != null) {
			mCameraRenderer.setFpsListener(fpsListener);
		}
		return this;
	}

	public SurfacesHolderBase setRendererErrorListener(ICameraErrorListener cameraErrorListener) {
		this.cameraErrorListener = cameraErrorListener;
		return this;
	}

	public ISurfacesHolder setOnPreviewTextureReadyListener(OnPreviewTextureReadyListener onPreviewTextureReadyListener) {
		this.onPreviewTextureReadyListener = onPreviewTextureReadyListener;
		// Posted so that a newly set listener also hears of a texture that is already available.
		handler.post(() -> {
			SurfaceTextureHolder<AutoFitTextureView> screenOutput = this.screenOutput;
			if(screenOutput != null) {
				final SurfaceTexture surfaceTexture = screenOutput.getSurfaceTexture();
				if(surfaceTexture != null && onPreviewTextureReadyListener != null) {
					onPreviewTextureReadyListener.onPreviewTextureReady(surfaceTexture);
				}
			}
		});
		return this;
	}

	public ISurfacesHolder setOnPreviewTextureDestroyedListener(OnPreviewTextureDestroyedListener previewTextureDestroyedListener) {
		this.previewTextureDestroyedListener = previewTextureDestroyedListener;
		return this;
	}

	/**
	 * Installed as the renderer thread's uncaught exception handler, turning its failures into
	 * camera errors.
	 */
	private void handleRenderException(Thread thread, Throwable throwable) {
		Log.e("VideoRecorderLib", "handleRenderException: ", throwable);
		if(cameraErrorListener != null) {
			cameraErrorListener.onCameraError(throwable);
		}
	}

	public ISurfacesHolder setOnRendererSizeSelectedListener(OnRendererSizeChangedListener onRendererSizeChangedListener) {
		this.onRendererSizeChangedListener = onRendererSizeChangedListener;
		return this;
	}

	protected abstract T createRenderer(Context context, CameraSessionConfig sessionConfig);

	protected void onRendererStart(T mCameraRenderer) {}

	/**
	 * Null while no renderer exists.
	 */
	public RenderHandler renderHandler() {
		T renderer = mCameraRenderer;
		return renderer == null ? null : renderer.getRenderHandler();
	}

	/**
	 * Reconfigures the preview view size for the current session config.
	 * <p>
	 * Calls to the preview view may trigger onMeasure
	 */
	public void updateScreenOutputSize() {
		try {
			final SurfaceTextureHolder<AutoFitTextureView> screenOutput = this.screenOutput;
			final CameraSessionConfig sessionConfig = this.sessionConfig;
			if (screenOutput != null && sessionConfig != null) {
				// When rendering to screen, the call passes false, which disables view resizing;
				// otherwise the view takes the preview size's aspect ratio.
				if (renderToScreen) {
					screenOutput.textureView.configurePreviewSize(sessionConfig.videoSize, !renderToScreen);
				} else {
					screenOutput.textureView.configurePreviewSize(sessionConfig.previewSize, !renderToScreen);
				}
			}
		} catch (Exception ex) {
			// Failures are logged and reported rather than thrown, since this also runs as a
			// posted main-thread task.
			Log.e("VideoRecorderLib", "updateScreenOutputSize: ", ex);
			ErrorReporter.log("updateScreenOutputSize", ex);
			ErrorReporter.reportError(ex);
		}
	}

	public CameraSessionConfig getSessionConfig() {
		return sessionConfig;
	}

	public boolean isRecording() {
		T cameraRenderer = mCameraRenderer;
		return cameraRenderer != null && cameraRenderer.isRecording();
	}

	public void setCameraScaleMode(int cameraScaleMode) {
		T renderer = mCameraRenderer;
		if(renderer != null) {
			renderer.setCameraScaleMode(cameraScaleMode);
		}
	}
}
