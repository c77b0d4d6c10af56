/*
 * Hands out one reusable VideoFrame and replaces it only when the width, height or pixel stride
 * changes. Each call stamps the frame with the milliseconds elapsed since the first-frame
 * timestamp.
 */
package io.prover.cameralib.gl;

public class FrameHolder implements IVideoFrameRecycler {
    private long firstFrameTimestamp;
    private VideoFrame frame;


    @Override
    public IVideoFrame getFrame(int width, int height, int stride, long timestampNanos) {
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height || frame.getPixelStride() != stride) {
            frame = new VideoFrame(width, height, stride, this);
        }
        // Example: a frame at 5,000,000,000 ns with a first frame at 2,000,000,000 ns gives 3000
        // ms. Before setFirstFrameTimestamp is called, the base is 0.
        frame.setTimestampMs((timestampNanos - firstFrameTimestamp) / 1000000);
        return frame;
    }

    @Override
    public void setFirstFrameTimestamp(long timestampNs) {
        firstFrameTimestamp = timestampNs;
    }

    @Override
    public void recycle(IVideoFrame frame) {
        // The single frame is reused, so there is nothing to recycle
    }
}
