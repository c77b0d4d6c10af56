/*
 * Describes one captured frame as a direct byte buffer holding one luminance byte per pixel, each
 * followed by pixelStride padding bytes. A recycler hands frames out and takes them back, and
 * recycle() returns the frame to that same recycler. createBitmap() reads the buffer from the
 * start to build a gray ARGB image.
 */
package io.prover.cameralib.gl;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Holds all captured necessary frame data.
 *
 * Currently assumed to be only luminance data.
 */
public class VideoFrame implements IVideoFrame  {
	private final ByteBuffer buffer;
	private final int width;
	private final int height;
	private final int pixelStride;
	private long timestamp;

	private final IVideoFrameRecycler recycler;

	public VideoFrame(int width, int height, int pixelStride, IVideoFrameRecycler recycler) {
		this.width = width;
		this.height = height;
		this.recycler = recycler;
		this.pixelStride = pixelStride;
		// Each pixel takes one luminance byte plus pixelStride further bytes, so 640x480 with
		// stride 3 needs 640*480*4 = 1,228,800 bytes, and stride 0 needs 307,200.
		buffer = ByteBuffer.allocateDirect(width * height * (pixelStride + 1));
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public ByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public void setTimestampMs(long timestampMs) {
		timestamp = timestampMs;
	}

	@Override
	public void recycle() {
		recycler.recycle(this);
	}

	@Override
	public int getPixelStride() {
		return pixelStride;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Bitmap createBitmap() {
		int[] data = new int[width * height];

		((Buffer) buffer).position(0);
		// Reads the first byte of each pixel and then skips the pixelStride padding bytes, so the
		// loop consumes exactly width*height*(pixelStride+1) bytes.
		for (int i = 0; i < data.length; i++) {
			int value = buffer.get();
			((Buffer) buffer).position(buffer.position() + pixelStride);
			// The mask undoes sign extension, so the byte 0xC8 gives 200, not -56.
			value = value & 0xff;
			// Copies the same level into R, G and B with full alpha, so 200 becomes 0xFFC8C8C8.
			data[i] = value << 16 | value << 8 | value | 0xff000000;  //ARGB
		}
		return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
	}
}
