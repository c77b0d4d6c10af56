/*
 * Runs two capturers on the same input and logs how far their luminance results differ, then
 * passes on the first capturer's frame. Both capturers receive every configure() and release()
 * call. The comparison works on frames whose pixel strides differ by reading one byte per pixel
 * from each buffer.
 */
package io.prover.cameralib.gl.capture;

import android.util.Log;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.model.TextureFBO;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CapturerComparer implements ICapturer {
	private final ICapturer capturer1;
	private final ICapturer capturer2;

	public CapturerComparer(ICapturer capturer1, ICapturer capturer2) {
		this.capturer1 = capturer1;
		this.capturer2 = capturer2;
	}

	@Override
	public void configure(Size captureSize, Size videoSize) {
		capturer1.configure(captureSize, videoSize);
		capturer2.configure(captureSize, videoSize);
	}

	@Override
	public IVideoFrame captureFrame(TextureFBO inputFbo, long timestamp) {
		IVideoFrame frame1 = capturer1.captureFrame(inputFbo, timestamp);
		IVideoFrame frame2 = capturer2.captureFrame(inputFbo, timestamp);
		// compareResults reads their buffers directly, so it runs only when both frames are present.
		if (frame1 != null && frame2 != null)
			compareResults(frame1, frame2);
		// Only frame1 is returned to the caller, and frame2 is not recycled here.
		return frame1;
	}

	@Override
	public void release() {
		capturer1.release();
		capturer2.release();
	}

	/**
	 * Walks both buffers from position 0, taking the luminance byte of each pixel and then
	 * skipping that frame's stride. With packed stride 0 against unpacked stride 3, buf1 moves 1
	 * byte per pixel and buf2 moves 4. The walk stops when either buffer runs out. It returns true
	 * when the differing samples differ by more than one level on average: 10 mismatches with a
	 * total of 15 give true.
	 */
	private boolean compareResults(IVideoFrame frame1, IVideoFrame frame2) {
		ByteBuffer buf1 = frame1.getBuffer();
		ByteBuffer buf2 = frame2.getBuffer();

		int step1 = frame1.getPixelStride();
		int step2 = frame2.getPixelStride();

		((Buffer) buf1).position(0);
		((Buffer) buf2).position(0);

		int count = 0;
		int diff = 0;
		while (buf1.remaining() > 0 && buf2.remaining() > 0) {
			int c1 = buf1.get() & 0xff;
			int c2 = buf2.get() & 0xff;
			if (c1 != c2) {
				count++;
				diff += Math.abs(c1 - c2);
			}
			((Buffer) buf1).position(buf1.position() + step1);
			((Buffer) buf2).position(buf2.position() + step2);
		}
		Log.d("GlUtil", String.format("compareResults: %d, %d", count, diff));
		return diff > count;
	}

	@Override
	public String getCaptureMode() {
		// Reports the first capturer's mode, because its frames are the ones returned.
		return capturer1.getCaptureMode();
	}
}
