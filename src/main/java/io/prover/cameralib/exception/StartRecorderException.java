package io.prover.cameralib.exception;

/**
 * The recorder could not start; the message names the recorder target.
 */
public class StartRecorderException extends Exception {
    public StartRecorderException(Throwable cause, String target) {
        super("Failed to start recorder: " + target, cause);
    }
}
