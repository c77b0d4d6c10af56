package io.prover.common.v1.transport.api2.hashcash;

/**
 * Says whether a digest meets a proof-of-work rule.
 */
public interface IPowAnswerChecker {
    boolean isGood(byte[] digest);
}
