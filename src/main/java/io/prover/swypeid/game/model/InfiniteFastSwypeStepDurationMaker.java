/*
 * Step times shrink 2% each: index 0 gives 2000 ms, index 10 gives 1634.
 */
package io.prover.swypeid.game.model;

public class InfiniteFastSwypeStepDurationMaker implements ISwypeStepDurationMaker {
    @Override
    public int getDuration(int index) {
        return (int) (2000*Math.pow(0.98,index));
    }
}
