/*
 * Downsamples the input to capture size with a separable filter in two shader passes, then reads
 * the result into a pooled RGBA frame. The vertical pass writes into an intermediate buffer that
 * keeps the video width but already has the capture height. The horizontal pass then shrinks that
 * buffer to capture size. Texel offsets for both passes come from the video size stored by
 * configure(), and configure() must run before captureFrame(), otherwise captureFrame() returns
 * null.
 */
package io.prover.cameralib.gl.capture;

import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.IVideoFrameRecycler;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

public class LanczosCapture implements ICapturer {
	private final int capturePixelStride = 3;
	private final IVideoFrameRecycler frameRecycler;
	private final GlTextures textures;
	private final TextureFBO fullWidthFBO;
	private final TextureFBO smallFBO;

	private Size captureSize;
	private Size videoSize;

	private float texelWidth, texelHeight;

	private final ProverProgramHolder programHolder;

	public LanczosCapture(IVideoFrameRecycler frameRecycler, GlTextures textures, ProverProgramHolder programHolder) {
		this.frameRecycler = frameRecycler;
		this.textures = textures;
		this.programHolder = programHolder;
		fullWidthFBO = new TextureFBO(textures.getNextTexture());
		smallFBO = new TextureFBO(textures.getNextTexture());
	}

	@Override
	public void configure(Size captureSize, Size videoSize) {
		this.captureSize = captureSize;
		this.videoSize = videoSize;
		// A 1920x1080 video with a 480x270 capture gives an intermediate buffer of 1920x270.
		fullWidthFBO.initForSize(videoSize.width, captureSize.height, 4);
		smallFBO.initForSize(captureSize, 4);

		// The horizontal pass samples the intermediate buffer, which is exactly the video width
		// wide. The vertical pass steps one texel of an input that is the video height tall.
		texelWidth = 1.0f / videoSize.width;
		texelHeight = 1.0f / videoSize.height;
	}

	@Override
	public IVideoFrame captureFrame(TextureFBO fboInput, long timestamp) {
		// Only the intermediate buffer is checked, since configure() sizes both buffers together.
		if (!fullWidthFBO.isInitialized()) {
			return null;
		}
		IVideoFrame frame = frameRecycler.getFrame(captureSize.width, captureSize.height, capturePixelStride, timestamp);
		if (frame == null) {
			return null;
		}

		// Draw vertically
		fullWidthFBO.bindAsTarget();
		// Linear sampling lets the filter taps fall between texels.
		fboInput.setScaleMode(GLES30.GL_LINEAR);
		programHolder.lanczosDownsampleProgram.draw(fboInput, programHolder.fullscreenTexturedRect, 0, texelHeight);

		// Draw horizontally
		smallFBO.bindAsTarget();
		fullWidthFBO.setScaleMode(GLES30.GL_LINEAR);
		// Here the offset is horizontal only, the reverse of the first pass, and this pass
		// completes the separable filter.
		programHolder.lanczosDownsampleProgram.draw(fullWidthFBO, programHolder.fullscreenTexturedRectI, texelWidth, 0);
		smallFBO.unbindAsTarget();

		// Only the input's scale mode is set back to 0. The intermediate buffer keeps linear
		// filtering.
		fboInput.setScaleMode(0);

		// Read the pixels out of the FBO.
		smallFBO.read(frame.getBuffer(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);
		return frame;
	}

	@Override
	public void release() {
		fullWidthFBO.release();
		smallFBO.release();
	}

	@Override
	public String getCaptureMode() {
		return "lanczos.Linear";
	}
}
