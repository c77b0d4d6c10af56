/*
 * Callback that hands over the video session wrapper once the session has started.
 */
package io.prover.cameralib.camera2;

public interface IVideoSessionStartedListener {
    void onVideoSessionStarted(VideoSessionWrapper session);
}
