package io.prover.common.v1.transport.model;

import java.math.BigInteger;

/**
 * The balance before and after a withdrawal, in micro-PF.
 */
public interface IWithdrawTokensReply {
    BigInteger getBalanceBefore();

    BigInteger getBalanceAfter();
}
