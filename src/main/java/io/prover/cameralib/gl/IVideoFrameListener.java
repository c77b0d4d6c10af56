/*
 * Callback that receives a delivered IVideoFrame.
 */
package io.prover.cameralib.gl;

public interface IVideoFrameListener {
    void onGotFrame(IVideoFrame videoFrame);
}
