/*
 * Captures a frame in two GPU passes and reads the result back into a pooled frame. First a
 * hardware blit with linear filtering scales the input into an RGB buffer at capture size. A
 * luminance shader then draws that buffer into a second buffer, which is read back as RGBA.
 * configure() must run before captureFrame(), otherwise captureFrame() returns null.
 */
package io.prover.cameralib.gl.capture;

import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.IVideoFrameRecycler;
import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.CopyToLuminanceTask;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

public class CaptureBlitAndDraw implements ICapturer {
	/**
	 * The readback is RGBA, so after each luminance byte there are three more bytes to skip.
	 */
	private final int capturePixelStride = 3;
	private final IVideoFrameRecycler frameRecycler;
	private final GlTextures textures;
	private final TextureFBO fboRGB;
	private final TextureFBO fboResult;

	private Size captureSize;

	private final CopyToLuminanceTask copyToLuminanceTask;

	public CaptureBlitAndDraw(IVideoFrameRecycler frameRecycler, GlTextures textures, ProverProgramHolder programHolder) {
		this.frameRecycler = frameRecycler;
		this.copyToLuminanceTask = new CopyToLuminanceTask(programHolder);
		this.textures = textures;
		fboRGB = new TextureFBO(textures.getNextTexture());
		fboResult = new TextureFBO(textures.getNextTexture());
		copyToLuminanceTask.init();
	}

	@Override
	public void configure(Size captureSize, Size videoSize) {
		// Both buffers use the capture size with 4 channels, matching the RGBA readback into a
		// frame of width*height*4 bytes.
		fboRGB.initForSize(captureSize, 4);
		fboResult.initForSize(captureSize, 4);
		this.captureSize = captureSize;
	}

	@Override
	public IVideoFrame captureFrame(TextureFBO fboInput, long timestamp) {
		// Until configure() has sized the buffers there is nothing to draw into, so no frame is
		// taken from the pool.
		if (!fboRGB.isInitialized()) {
			return null;
		}
		IVideoFrame frame = frameRecycler.getFrame(captureSize.width, captureSize.height, capturePixelStride, timestamp);
		if (frame == null) {
			return null;
		}
		// Bind destination FBO.
		fboRGB.bindAsTarget();

		// The blit copies from the read-bound input into the draw-bound fboRGB, so both bindings
		// must be in place first. It scales the whole input rectangle to the whole capture
		// rectangle.
		fboInput.bindAsReadSource();
		GlUtil.checkGlError("bind fboRgb", false);

		// Transfer texture to FBO, blit does not use a shader program and can do some filtering in hardware.
		GLES30.glBlitFramebuffer(0, 0, fboInput.size.width, fboInput.size.height,
				0, 0, fboRGB.size.width, fboRGB.size.height, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
		// Unbinds fboRGB as the draw target before the shader pass reads from it as a source.
		fboRGB.unbindAsTarget();

		// Draw the blitted texture to the result fbo as luminance.
		copyToLuminanceTask.draw(fboRGB, fboResult, GLES30.GL_NEAREST);

		// Read the pixels out of the FBO.
		fboResult.read(frame.getBuffer(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);

		return frame;
	}

	@Override
	public void release() {
		fboRGB.release();
		fboResult.release();
	}

	@Override
	public String getCaptureMode() {
		// Identifies this strategy in the strings that getCaptureMode() returns.
		return "blitAndDraw";
	}
}
