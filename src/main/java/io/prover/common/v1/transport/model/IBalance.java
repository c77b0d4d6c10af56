package io.prover.common.v1.transport.model;

public interface IBalance {
    Coins getCoins();

    /**
     * @param currency null or Proof for the amount in PF
     */
    String getAmountString(Currency currency);
}
