/*
 * Summarizes frame timings by percentile. From bucketed per-duration lines it computes the total
 * time and frame count of the fastest 50%, 90% and 99% of frames, plus all frames. Instances can
 * be loaded from and saved to SharedPreferences under keys ending in a storage suffix. add
 * combines two summaries field by field, so totals accumulate across runs.
 */
package io.prover.cameralib.stats;

import android.content.SharedPreferences;
import android.util.SparseArray;

class AvgStats {

    private static final String KEY_FRAME_COUNT_50 = "frameCount50_";
    private static final String KEY_FRAME_COUNT_90 = "frameCount90_";
    private static final String KEY_FRAME_COUNT_99 = "frameCount99_";
    private static final String KEY_TIME_SUM_50 = "frameTimeSum50_";
    private static final String KEY_TIME_SUM_90 = "frameTimeSum90_";
    private static final String KEY_TIME_SUM_99 = "frameTimeSum99_";
    final long sum100;
    final long sum99;
    final long sum90;
    final long sum50;
    final int frames100;
    final int frames99;
    final int frames90;
    final int frames50;
    final String storageSuffix;

    /**
     * Walks the lines in ascending key order, since SparseArray keeps its keys sorted, so the
     * fastest bucket comes first. It adds whole lines until the cumulative frame count reaches a
     * percentile threshold, then adds only the fraction of that line needed to reach it.
     */
    public AvgStats(SparseArray<StatLine> stats, long frameSum, int frameCount, String storageSuffix) {
        this.storageSuffix = storageSuffix;
        int size = stats.size();
        StatLine line;

        // Thresholds are truncated; for 200 frames they are 198, 180 and 100.
        int min99 = (int)(frameCount * .99);
        int min90 = (int)(frameCount * .9);
        int min50 = (int)(frameCount * .5);

        boolean _90 = true;
        boolean _50 = true;

        int frameTmp = 0;
        int i = 0;

        long sum100 = frameSum,
                sum99 = 0,
                sum90 = 0,
                sum50 = 0;

        for (; i < size; i++) {
            line = stats.valueAt(i);

            frameTmp += line.getFrames();

            // Example with 200 frames in lines of 150 and 50. The first line crosses 100 with
            // overhead 50, so 100 of its 150 frames count and sum50 gets two thirds of its time
            // sum. The second line crosses 180 with overhead 20, adding 30/50 of its sum to sum90,
            // and crosses 198 with overhead 2, adding 48/50 of its sum to sum99.
            if (_50 && frameTmp >= min50) {
                int overhead = frameTmp - min50;
                int remainderOfLine = line.getFrames() - overhead;
                float ratio = ((float) remainderOfLine) / line.getFrames();

                long add = (long) (line.getFramesSum() * ratio);

                sum50 = sum50 + add;
                // frameTmp - overhead equals the threshold again, so frames50 stays the target
                // count.
                min50 = frameTmp - overhead;

                _50 = false;
            }

            if (_90 && frameTmp >= min90) {
                int overhead = frameTmp - min90;
                int remainderOfLine = line.getFrames() - overhead;
                float ratio = ((float) remainderOfLine) / line.getFrames();

                long add = (long) (line.getFramesSum() * ratio);

                sum90 = sum90 + add;
                min90 = frameTmp - overhead;

                _90 = false;
            }

            if (frameTmp >= min99) {
                int overhead = frameTmp - min99;
                int remainderOfLine = line.getFrames() - overhead;
                float ratio = ((float) remainderOfLine) / line.getFrames();

                long add = (long) (line.getFramesSum() * ratio);

                sum99 = sum99 + add;
                min99 = frameTmp - overhead;

                // Reaching the 99% mark ends the walk, since the lower thresholds have already
                // been passed.
                break;
            }

            // The line lies wholly below every threshold not yet reached, so its full sum is added
            // to each of them.
            sum99 += line.getFramesSum();
            if (_90)
                sum90 += line.getFramesSum();
            if (_50)
                sum50 += line.getFramesSum();
        }

        // the 99th percentile was never reached
        if (i >= size)
            sum99 = 0;

        this.sum100 = sum100;
        this.sum99 = sum99;
        this.sum90 = sum90;
        this.sum50 = sum50;

        this.frames100 = frameCount;
        this.frames99 = min99;
        this.frames90 = min90;
        this.frames50 = min50;
    }

    /**
     * Loads accumulated percentile totals; missing keys read as zero, and the all-frames count and
     * sum start at zero because they are not stored.
     */
    public AvgStats(SharedPreferences prefs, String storageSuffix) {
        this.storageSuffix = storageSuffix;

        frames100 = 0;
        sum100 = 0;

        frames99 = prefs.getInt(KEY_FRAME_COUNT_99 + storageSuffix, 0);
        sum99 = prefs.getLong(KEY_TIME_SUM_99 + storageSuffix, 0);

        frames90 = prefs.getInt(KEY_FRAME_COUNT_90 + storageSuffix, 0);
        sum90 = prefs.getLong(KEY_TIME_SUM_90 + storageSuffix, 0);

        frames50 = prefs.getInt(KEY_FRAME_COUNT_50 + storageSuffix, 0);
        sum50 = prefs.getLong(KEY_TIME_SUM_50 + storageSuffix, 0);
    }

    public AvgStats(long sum100, long sum99, long sum90, long sum50,
                    int frames100, int frames99, int frames90, int frames50, String storageSuffix) {
        this.sum100 = sum100;
        this.sum99 = sum99;
        this.sum90 = sum90;
        this.sum50 = sum50;
        this.frames100 = frames100;
        this.frames99 = frames99;
        this.frames90 = frames90;
        this.frames50 = frames50;
        this.storageSuffix = storageSuffix;
    }

    /**
     * Returns a new instance that keeps the receiver's storage suffix.
     */
    public AvgStats add(AvgStats avgStats) {
        return new AvgStats(
            sum100 + avgStats.sum100,
            sum99 + avgStats.sum99,
            sum90 + avgStats.sum90,
            sum50 + avgStats.sum50,

            frames100 + avgStats.frames100,
            frames99 + avgStats.frames99,
            frames90 + avgStats.frames90,
            frames50 + avgStats.frames50,
            storageSuffix);
    }

    void log(String s) {
    }

    /**
     * Writes only the 99%, 90% and 50% figures, asynchronously through apply.
     */
    void save(SharedPreferences prefs) {
        prefs.edit()
                .putInt(KEY_FRAME_COUNT_99 + storageSuffix, frames99)
                .putLong(KEY_TIME_SUM_99 + storageSuffix, sum99)

                .putInt(KEY_FRAME_COUNT_90 + storageSuffix, frames90)
                .putLong(KEY_TIME_SUM_90 + storageSuffix, sum90)

                .putInt(KEY_FRAME_COUNT_50 + storageSuffix, frames50)
                .putLong(KEY_TIME_SUM_50 + storageSuffix, sum50)
               .apply();
    }
}
