/*
 * Checked exception for a recorder target that is not ready; its message includes the target's
 * state.
 */
package io.prover.cameralib.exception;

import io.prover.cameralib.model.IVideoFileOutput;

public class BadVideoRecorderTargetException extends Exception {
    public BadVideoRecorderTargetException(final IVideoFileOutput target) {
        super("Target is not ready. state = " + target.getState());
    }
}
