package io.prover.cameralib.util;

/**
 * Frames per second over the last frames. Keeps the times of up to maxFrames frames and gives a
 * new value every updateEvery frames.
 */
public class FrameRateCounter {
    private final long[] frameTimesNs;
    private final int updateEvery;
    private int count;

    public FrameRateCounter(int maxFrames, int updateEvery) {
        this.frameTimesNs = new long[Math.max(2, maxFrames)];
        this.updateEvery = Math.max(1, updateEvery);
    }

    /**
     * Records a frame now.
     *
     * @return the frame rate over the kept frames, or -1 when this frame gives no new value
     */
    public synchronized float addFrame() {
        long now = System.nanoTime();
        frameTimesNs[count % frameTimesNs.length] = now;
        count++;
        if (count < 2 || count % updateEvery != 0) return -1;
        int frames = Math.min(count, frameTimesNs.length);
        long oldest = frameTimesNs[(count - frames) % frameTimesNs.length];
        if (now <= oldest) return -1;
        return (frames - 1) * 1e9f / (now - oldest);
    }
}
