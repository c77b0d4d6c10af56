/*
 * Callback with no arguments, signalling that a video session has stopped.
 */
package io.prover.cameralib.camera2;

public interface IVideoSessionStoppedListener {
    void onVideoSessionStopped();
}
