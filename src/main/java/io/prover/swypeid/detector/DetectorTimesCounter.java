package io.prover.swypeid.detector;

import java.util.Arrays;

/**
 * A fixed ring of the latest detector times that reports a trimmed mean, skipping one fifth of the
 * samples at each end.
 */
public class DetectorTimesCounter {
    private final long[] detectorTimes;
    private int pos;
    private int dataAmount;
    private final long[] temp;

    public DetectorTimesCounter(int valuesAmount) {
        this.detectorTimes = new long[valuesAmount];
        temp = new long[valuesAmount];
    }

    public void add(long time) {
        dataAmount++;
        // pos wraps to 0 at the end of the array, overwriting the oldest time. dataAmount counts
        // every add and is clamped only when the average is read.
        detectorTimes[pos++] = time;
        if (pos == detectorTimes.length) {
            pos = 0;
        }
    }

    /**
     * With 10 slots full: sorted, the lowest 2 and highest 2 are skipped and 6 values summed, then
     * divided by the number of summed values, 6.
     */
    public float getAverageTime() {
        dataAmount = Math.min(dataAmount, detectorTimes.length);
        System.arraycopy(detectorTimes, 0, temp, 0, detectorTimes.length);
        Arrays.sort(temp);
        long sum = 0;
        // Empty slots hold 0 and sort first, so the loop starts past them. With 10 slots and 7
        // added: start is 10-7+1=4 and end is 10-1=9, so 5 values are summed and the sum is
        // divided by 7-2=5.
        for(int i = detectorTimes.length - dataAmount + dataAmount / 5, end = detectorTimes.length - dataAmount / 5; i < end; i++) {
            sum += temp[i];
        }
        // This also covers the no-data case: with dataAmount 0 the loop runs from 10 to 10, so the
        // divisor of 0 is never used.
        if (sum == 0) {
            return 0;
        }
        return sum / (float) (dataAmount - 2 * (dataAmount / 5));
    }
}
