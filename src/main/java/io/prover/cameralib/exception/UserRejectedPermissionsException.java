package io.prover.cameralib.exception;

/**
 * The user did not grant the camera, audio or storage permission.
 */
public class UserRejectedPermissionsException extends Exception {
    public UserRejectedPermissionsException() {
        super("User rejected camera permissions");
    }
}
