package io.prover.cameralib.view;

import android.graphics.SurfaceTexture;

import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.ICameraErrorListener;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoOutputReleasedCallback;
import io.prover.cameralib.model.VideoRecorderOutput;

/**
 * This owns the screen preview texture and the renderer input texture for a camera session. Every
 * listener setter returns this holder, so calls can be chained.
 */
public interface ISurfacesHolder {

	SurfaceTexture getPreviewSurfaceTexture();

	SurfaceTexture getRendererInputTexture();

	boolean isScreenTextureReady();

	boolean isRendererReady();

	/**
	 * The callback goes along with clearing the recorder target, before the renderer shuts down.
	 */
	void stopRenderer(IVideoOutputReleasedCallback previousRecorderStopCallback);

	/**
	 * Sets the render mode of the renderer.
	 *
	 * @param mode the render mode
	 */
	void setRenderMode(int mode);

	ISurfacesHolder setOnPreviewTextureReadyListener(OnPreviewTextureReadyListener readyListener);

	ISurfacesHolder setOnPreviewTextureDestroyedListener(OnPreviewTextureDestroyedListener destroyedListener);

	ISurfacesHolder setRendererErrorListener(ICameraErrorListener cameraErrorListener);

	ISurfacesHolder setOnRendererSizeSelectedListener(OnRendererSizeChangedListener onRendererSizeChangedListener);

	ISurfacesHolder setFpsListener(ICameraControls2.FpsListener fpsListener);

	interface OnPreviewTextureReadyListener {
		/**
		 * Notify that the preview texture is ready
		 *
		 * @param surface The surface to render the preview in
		 */
		void onPreviewTextureReady(SurfaceTexture surface);
	}

	interface OnPreviewTextureDestroyedListener {
		/**
		 * Notify that the screen texture is now destroyed
		 * and the renderer has no target to render
		 */
		void onPreviewTextureDestroyed();
	}

	/**
	 * SurfacesHolderBase calls this with false when a renderer starts and with true after the
	 * screen rotation changes.
	 */
	interface OnRendererSizeChangedListener {
		/**
		 * @param videoSize size of video frames being rendered
		 * @param screenOrientationChanged whether the call results from a screen orientation change
		 */
		void onRendererSizeSelected(Size videoSize, boolean screenOrientationChanged);
	}

	interface OnRecordingFinishedListener {
		void onRecordingFinished(VideoRecorderOutput videoRecorderOutput);
	}
}
