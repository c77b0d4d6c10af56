package io.prover.cameralib.exception;

/**
 * A camera call came from controls that do not own the camera processor.
 */
public class CallerIsNotCameraOwnerException extends RuntimeException {
    public CallerIsNotCameraOwnerException() {
        super("Caller is not the camera owner");
    }
}
