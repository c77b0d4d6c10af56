/*
 * Captures luminance packed four values to an RGBA texel, so the readback holds one byte per pixel
 * with no padding. A shader draws the input into a buffer a quarter as wide as the capture size,
 * and that buffer is read straight into a pooled frame. configure() must run before
 * captureFrame(), otherwise captureFrame() returns null.
 */
package io.prover.cameralib.gl.capture;

import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.IVideoFrameRecycler;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.PackToLuminanceTask;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

public class CapturerDrawToLuminancePacked implements ICapturer {
	/**
	 * Luminance bytes are contiguous, so there are no bytes to skip between pixels.
	 */
	private final int capturePixelStride = 0;
	private final IVideoFrameRecycler frameRecycler;
	private final GlTextures textures;
	private final TextureFBO captureTextureFbo;
	private Size captureSize;

	private final PackToLuminanceTask packToLuminanceTask;

	public CapturerDrawToLuminancePacked(IVideoFrameRecycler frameRecycler, GlTextures textures, ProverProgramHolder programHolder) {
		this.frameRecycler = frameRecycler;
		this.packToLuminanceTask = new PackToLuminanceTask(programHolder);
		this.textures = textures;
		captureTextureFbo = new TextureFBO(textures.getNextTexture());
		packToLuminanceTask.init();
	}

	@Override
	public void configure(Size captureSize, Size videoSize) {
		// Four luminance values are packed into one RGBA pixel.
		Size fboSize = new Size(captureSize.width / 4, captureSize.height);
		// A capture width of 640 gives 160 RGBA texels, or 640 bytes per row. Integer division
		// drops trailing columns when the width is not a multiple of 4: 642 still gives 160.
		captureTextureFbo.initForSize(fboSize, 4);

		this.captureSize = captureSize;
	}

	@Override
	public IVideoFrame captureFrame(TextureFBO fboInput, long timestamp) {
		if (!captureTextureFbo.isInitialized()) {
			return null;
		}
		IVideoFrame frame = frameRecycler.getFrame(captureSize.width, captureSize.height, capturePixelStride, timestamp);
		if (frame == null) {
			return null;
		}

		// The shader receives the packed width in texels so that it can place the four source
		// pixels of each texel.
		packToLuminanceTask.draw(fboInput, captureTextureFbo, captureTextureFbo.size.width);

		// Reading (width/4)*height RGBA texels fills width*height bytes, which is exactly the
		// stride-0 frame buffer.
		captureTextureFbo.read(frame.getBuffer(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);
		return frame;
	}

	@Override
	public void release() {
		captureTextureFbo.release();
	}

	@Override
	public String getCaptureMode() {
		return "packed";
	}
}
