/*
 * Captures luminance one pixel per RGBA texel at capture size, so the frame has three padding
 * bytes per pixel. A luminance program draws the input into the capture buffer with the filter in
 * scaleMode, and the buffer is then read into a pooled frame. The input's mipmaps are built first
 * when that filter samples mip levels. configure() must run before captureFrame(), otherwise
 * captureFrame() returns null.
 */
package io.prover.cameralib.gl.capture;

import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.IVideoFrameRecycler;
import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class CapturerDrawToLuminanceUnpacked implements ICapturer {
	/**
	 * The RGBA readback carries one luminance byte followed by three bytes to skip.
	 */
	private final int capturePixelStride = 3;

	private final IVideoFrameRecycler frameRecycler;
	private final GlTextures textures;
  private final TextureFBO captureTextureFbo;
	private final ProverProgramHolder programHolder;

	/**
	 * Fixed to a mipmap filter, so every capture regenerates the input's mipmaps.
	 */
	private final @ScaleMode int scaleMode = ScaleMode.GL_NEAREST_MIPMAP_LINEAR;

	// Set in configure().
	private Size captureSize;

	public CapturerDrawToLuminanceUnpacked(IVideoFrameRecycler frameRecycler, GlTextures textures, ProverProgramHolder programHolder) {
		this.frameRecycler = frameRecycler;
		this.programHolder = programHolder;
		this.textures = textures;
		captureTextureFbo = new TextureFBO(textures);
	}

	/**
	 * Has source retention only, so it marks which int values are filter constants and is absent
	 * at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
	public @interface ScaleMode {
		/* Values taken from GLES30. */
		int GL_LINEAR_MIPMAP_LINEAR = 9987;
		int GL_LINEAR = 9729;
		int GL_NEAREST = 9728;
		int GL_NEAREST_MIPMAP_LINEAR = 9986;
	}

	@Override
	public void configure(Size captureSize, Size videoSize) {
		// Uses the full capture size with 4 channels, one texel per output pixel.
		captureTextureFbo.initForSize(captureSize, 4);
		this.captureSize = captureSize;
	}

	@Override
	public IVideoFrame captureFrame(TextureFBO fboInput, long timestamp) {
		if (!captureTextureFbo.isInitialized()) {
			return null;
		}
		IVideoFrame frame = frameRecycler.getFrame(
           captureSize.width, captureSize.height, capturePixelStride, timestamp);
		if (frame == null) {
			// Skipping frame.
			return null;
		}

		// A mipmap minification filter reads the mip levels, so they are rebuilt from the current
		// input content before the draw.
		if (isMipmap(scaleMode)) {
			fboInput.generateMipMap();
		}

		captureTextureFbo.bindAsTarget();
		// Draws inside the bind and unbind pair so that the output lands in captureTextureFbo and
		// not in whatever target was bound before.
		programHolder.copyToLuminanceProgram.draw(fboInput, programHolder.fullscreenTexturedRectI, scaleMode);
		captureTextureFbo.unbindAsTarget();


		captureTextureFbo.read(frame.getBuffer(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);
		// Sets the input's scale mode to 0 after the readback, as LanczosCapture also does with
		// its input.
		fboInput.setScaleMode(0);
		GlUtil.checkGlError("done capture unpacked", false);
		return frame;
	}

	@Override
	public void release() {
		captureTextureFbo.release();
	}

	private boolean isMipmap(@ScaleMode int scaleMode) {
     // Only the two mipmap filters need generated mip levels.
     return scaleMode == ScaleMode.GL_NEAREST_MIPMAP_LINEAR || scaleMode == ScaleMode.GL_LINEAR_MIPMAP_LINEAR;
  }

	@Override
	public String getCaptureMode() {
		// With the current filter this gives "unpackedMipmap1".
		return "unpacked" + (isMipmap(scaleMode) ? "Mipmap" : "") + "1";
	}
}
