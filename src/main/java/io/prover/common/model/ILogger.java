package io.prover.common.model;

/**
 * Receives lines for the on-screen log; level is an android.util.Log level.
 */
public interface ILogger {
    void addToScreenLog(String message, int level);
}
