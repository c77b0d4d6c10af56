package io.prover.cameralib.gl;

import io.prover.cameralib.model.IVideoFileOutput;

/**
 * Called by the renderer once it has let go of a recorder target (null when there was none).
 */
public interface IVideoOutputReleasedCallback {
    void onRecorderReleased(IVideoFileOutput output);
}
