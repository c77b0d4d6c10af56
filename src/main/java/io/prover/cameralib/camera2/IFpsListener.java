/*
 * Receives the measured video frame rate, in frames per second, as a float.
 */
package io.prover.cameralib.camera2;

public interface IFpsListener {
    void onVideoFpsUpdate(float fps);
}
