/*
 * Pool that hands out frames by size, stride and timestamp, and takes them back.
 */
package io.prover.cameralib.gl;

public interface IVideoFrameRecycler {
    IVideoFrame getFrame(int w, int h, int pixelStride, long timestamp);

    void recycle(IVideoFrame videoFrame);

    void setFirstFrameTimestamp(long timestamp);
}
