/*
 * Times each detector frame and, when a run ends, merges its percentile summary into totals kept
 * in the private "localStorage" preferences, keyed by the value of the frame size's area. The
 * collector groups durations into 500000 ns buckets, ignores frames shorter than 2000000 ns and
 * needs more than 200 frames.
 */
package io.prover.cameralib.stats;

import android.content.Context;
import android.content.SharedPreferences;

import io.prover.cameralib.camera2.Size;

public class DetectorStatsCollector {

    private final StatsCollector statsCollector = new StatsCollector(
            500000L,
            200,
            2000000L
    );

    private final Context context;
    private Size frameSize;

    public DetectorStatsCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onDetectorStart(Size frameSize) {
        this.frameSize = frameSize;

        statsCollector.reset();
    }

    public void onDetectorFrameStart() {
        statsCollector.startInterval();
    }

    public void onDetectorFrameDone() {
        statsCollector.endInterval();
    }

    public void onDetectorFinished() {
        // Needs a prior onDetectorStart, which sets frameSize.
        String suffix = Integer.toString(frameSize.area());

        final AvgStats stats = statsCollector.finish(suffix);

        // A null summary means too few frames were timed, so nothing is saved.
        if (stats != null) {
            SharedPreferences prefs = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE);
            final AvgStats fromPrefs = new AvgStats(prefs, suffix);
            AvgStats sum = fromPrefs.add(stats);
            sum.save(prefs);
        }
    }
}
