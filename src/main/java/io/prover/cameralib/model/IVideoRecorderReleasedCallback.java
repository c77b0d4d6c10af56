package io.prover.cameralib.model;

/**
 * Called when a recorder output is released. prevState 2 means it was recording.
 */
public interface IVideoRecorderReleasedCallback {
    void onVideoRecorderReleased(IVideoFileOutput output, int prevState, int stopReason);
}
