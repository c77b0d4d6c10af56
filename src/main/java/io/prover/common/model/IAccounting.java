package io.prover.common.model;

/**
 * The money side of a screen's main task: whether the balance covers it and whether the data it
 * needs (balance, prices) is loaded.
 */
public interface IAccounting {
    boolean isBalanceEnoughForMainTask();

    /**
     * Asked before the task starts: load what the check needs.
     */
    void setBeReadyToStart(boolean ready);

    /**
     * Asked while the screen works: keep that data fresh.
     */
    void setBeReadyToWork(boolean ready);

    boolean isReadyForMainTask();
}
