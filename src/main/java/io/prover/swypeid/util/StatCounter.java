/*
 * Keeps a running count, sum, minimum and maximum of ints, and avg derives the mean from them;
 * clear restores the start state.
 */
package io.prover.swypeid.util;

public class StatCounter {

    private int min = Integer.MAX_VALUE;

    /**
     * Starting at 0, max stays 0 unless a positive value is added; avg is NaN while nothing is
     * counted.
     */
    private int max = 0;

    private int sum = 0;

    private int amount = 0;

    public void add(int value) {

        sum += value;
        amount++;

        if(value > max) {
            max = value;
        }

        if(value < min) {
            min = value;
        }
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    public double avg() {
        return sum / (double)amount;
    }

    public void clear() {
        min = Integer.MAX_VALUE;
        max = 0;
        sum = 0;
        amount = 0;
    }

    public int getCount() {
        return amount;
    }
}
