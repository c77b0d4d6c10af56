/*
 * Callback carrying the exception that made a video session fail.
 */
package io.prover.cameralib.camera2;

public interface IVideoSessionFailedListener {
    void onVideoSessionFailed(Exception e);
}
