/*
 * Receives each camera error as a Throwable and returns a boolean.
 */
package io.prover.cameralib;

public interface ICameraErrorListener {
    boolean onCameraError(Throwable error);
}
