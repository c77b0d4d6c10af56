/*
 * A checked exception that carries a numeric camera error code and also puts it in the message.
 */
package io.prover.cameralib.util;

public class CameraError extends Exception {
    public final int errorCode;

    public CameraError(int errorCode) {
        super("Camera error: " + errorCode);
        this.errorCode = errorCode;
    }

    public CameraError(Throwable throwable, int errorCode) {
        super("Camera error: " + errorCode, throwable);
        this.errorCode = errorCode;
    }
}
