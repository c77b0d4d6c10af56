/*
 * Builds a frame holder of the given size and stride, tied to a recycler.
 */
package io.prover.cameralib.gl;

public interface IVideoFrameFactory {
    IVideoFrame createFrameHolder(int w, int h, int pixelStride, IVideoFrameRecycler frameRecycler);
}
