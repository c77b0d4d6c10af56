/*
 * A runnable whose body is allowed to throw a checked exception.
 */
package io.prover.cameralib.model.command;

public interface IExceptionRunnable {
    void run() throws Exception;
}
