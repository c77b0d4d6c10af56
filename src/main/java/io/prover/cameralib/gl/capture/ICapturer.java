/*
 * Contract shared by all capture strategies: configure with sizes, capture frames, release
 * buffers, and report a mode name.
 */
package io.prover.cameralib.gl.capture;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.model.TextureFBO;

public interface ICapturer {
	void configure(Size captureSize, Size videoSize);

	IVideoFrame captureFrame(TextureFBO fbo, long timestamp);

	void release();

	String getCaptureMode();
}
