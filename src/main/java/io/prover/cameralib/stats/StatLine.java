/*
 * Accumulates the count and total duration of the frames that fall into one StatsCollector time
 * bucket.
 */
package io.prover.cameralib.stats;

public class StatLine {
    private int frames;
    private long framesSum;

    public void addFrame(long frameTime) {
        frames++;
        framesSum += frameTime;
    }

    public int getFrames() {
        return frames;
    }

    public long getFramesSum() {
        return framesSum;
    }
}
