package io.prover.common.util;

/**
 * A piece of work that can be stopped before it completes.
 */
public interface ICancellable {
    void cancel();
}
