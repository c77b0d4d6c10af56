/*
 * Measures intervals with System.nanoTime and groups them into fixed-width buckets, keeping a
 * grand total and a count. finish turns the collected data into an AvgStats once enough frames
 * were seen.
 */
package io.prover.cameralib.stats;

import android.util.SparseArray;

public class StatsCollector {

    private final SparseArray<StatLine> stats = new SparseArray<>();
    private final long groupSizeNs;
    private final int minFrameCount;
    private final long minFrameTime;

    private long frameSum;
    private int frameCount;
    private long frameStart;

    public StatsCollector(long groupSizeNs, int minFrameCount, long minFrameTime) {
        this.groupSizeNs = groupSizeNs;
        this.minFrameCount = minFrameCount;
        this.minFrameTime = minFrameTime;
    }

    public void reset() {
        stats.clear();
        frameSum = 0;
        frameCount = 0;
    }

    public void startInterval() {
        frameStart = System.nanoTime();
    }

    public void endInterval() {
        // A frameStart of zero marks no open interval, so an end without a start is ignored; a
        // second start before the end restarts the interval.
        if (frameStart != 0) {
            long delta = System.nanoTime() - frameStart;

            // Intervals shorter than minFrameTime are left out of both the totals and the buckets.
            if (delta >= minFrameTime) {
                frameSum += delta;
                lineFor(delta).addFrame(delta);
                frameCount++;
            }

            frameStart = 0;
        }
    }

    public AvgStats finish(String suffix) {
        // With too few frames the data is discarded and null is returned; a successful finish
        // leaves the data in place until reset.
        if (frameCount > minFrameCount) {
            return new AvgStats(stats, frameSum, frameCount, suffix);
        }

        reset();
        return null;
    }

    public void finishAndLog(String logTag, String suffix) {
        AvgStats stats = finish(suffix);
        if (stats != null)
            stats.log(logTag);
    }

    /**
     * Find StatLine for a certain time interval
     */
    private StatLine lineFor(double time) {
        // The bucket key is the truncated quotient; with 500000 ns groups, a 7300000 ns interval
        // goes to slot 14.
        final int timeSlot = (int) (time / groupSizeNs);

        StatLine line = stats.get(timeSlot);
        if (line == null) {
            line = new StatLine();
            stats.append(timeSlot, line);
        }

        return line;
    }
}
