package io.prover.swypeid.game.model;

/**
 * Supplies per-step time in milliseconds for codes that can grow.
 */
public interface ISwypeStepDurationMaker {

    /**
     * @param index - starts from 0.
     */
    int getDuration(int index);

}
