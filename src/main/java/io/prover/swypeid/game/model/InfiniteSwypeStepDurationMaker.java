/*
 * Gives every step the same 2000 ms, whatever the index.
 */
package io.prover.swypeid.game.model;

public class InfiniteSwypeStepDurationMaker implements ISwypeStepDurationMaker {
    @Override
    public int getDuration(int index) {

        return 2000;
    }
}
