/*
 * Produces random directions from 1 to 8 one step at a time, tracking the global index and how
 * many times in a row the direction has repeated. Once a run reaches maxInChain, the next draw
 * excludes the previous direction.
 */
package io.prover.swypeid.game.model;

public class SwypeStepGenerated {
    public final int direction;
    public final int number; // Global numebr, 0-based
    public final int numberInChain; // 1, if first in chain, 2 if second and so on

    public SwypeStepGenerated(int direction, int number, int numberInChain) {
        this.direction = direction;
        this.number = number;
        this.numberInChain = numberInChain;
    }

    public SwypeStepGenerated() {
        this((int) (Math.random()*8)+1, 0, 1);
    }

    public SwypeStepGenerated generateNext(int maxInChain) {
        return generate(this, maxInChain);
    }

    public static SwypeStepGenerated generate(SwypeStepGenerated prev, int maxInChain) {
        int randomRange = (prev!=null && prev.numberInChain>=maxInChain) ? 7 : 8;

        int direction = (int) (Math.random()*randomRange)+1;

        if (prev==null) {
            return new SwypeStepGenerated(direction, 0, 1);
        }

        // Drawing from 1..7 and shifting values at or above the previous direction up by one skips
        // it evenly; with previous 4, draws 4 to 7 become 5 to 8.
        if (randomRange==7 && direction>=prev.direction) {
            direction++; // we already know what new direction can't be same
        }

        if (direction==prev.direction) {
            return new SwypeStepGenerated(direction, prev.number + 1, prev.numberInChain + 1);
        } else {
            return new SwypeStepGenerated(direction, prev.number + 1, 1);
        }
    }
}
