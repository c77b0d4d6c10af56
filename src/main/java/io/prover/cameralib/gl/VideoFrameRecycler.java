/*
 * Pools frames in a bounded queue so that capturers can reuse buffers instead of allocating new
 * ones. Each frame handed out gets a timestamp relative to the value stored by
 * setFirstFrameTimestamp.
 */
package io.prover.cameralib.gl;

import java.util.concurrent.ArrayBlockingQueue;

public class VideoFrameRecycler implements IVideoFrameRecycler {
	private final ArrayBlockingQueue<IVideoFrame> queue;
	long firstFrameTimestamp;

	public VideoFrameRecycler(int maxFrames) {
		queue = new ArrayBlockingQueue<IVideoFrame>(maxFrames);
	}

	@Override
	public IVideoFrame getFrame(int width, int height, int pixelStride, long timestamp) {
		// Pooled frames whose width, height or stride do not match are polled and dropped. A new
		// frame is allocated once the pool is empty, so this method never returns null.
		while (true) {
			IVideoFrame frame = queue.poll();
			if (frame == null) {
				frame = new VideoFrame(width, height, pixelStride, this);
				// Divides by 1,000,000, turning a nanosecond difference into milliseconds;
				// 33,000,000 after the first frame gives 33.
				frame.setTimestampMs((timestamp - firstFrameTimestamp) / 1000000);
				return frame;
			}
			if (frame.getWidth() == width && frame.getHeight() == height && frame.getPixelStride() == pixelStride) {
				frame.setTimestampMs((timestamp - firstFrameTimestamp) / 1000000);
				return frame;
			}
		}
	}

	@Override
	public void recycle(IVideoFrame frame) {
		// offer() returns false without blocking when the pool already holds maxFrames frames, and
		// the frame is then not kept.
		queue.offer(frame);
	}

	@Override
	public void setFirstFrameTimestamp(long timestamp) {
		firstFrameTimestamp = timestamp;
	}
}
