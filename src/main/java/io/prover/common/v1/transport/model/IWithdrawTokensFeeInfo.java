package io.prover.common.v1.transport.model;

import java.math.BigInteger;

/**
 * Fee and least amount of a withdrawal, in micro-PF.
 */
public interface IWithdrawTokensFeeInfo {
    BigInteger getFee();

    BigInteger getMinAmount();
}
