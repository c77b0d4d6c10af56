/*
 * Holds three bitrate ladders and a list of resolutions as constant tables. Each of the four
 * arrays has five entries in ascending order, so one index can address all of them.
 */
package io.prover.cameralib.model;

public class BitrateSelector {
    private static final int[] BITRATES_HQ = new int[] {
            570*1000,
            896*1000,
            1536*1000,
            3072*1000,
            7552*1000,
    };
    private static final int[] BITRATES_HIGH = new int[] {
            570*1000,
            896*1000,
            1216*1000,
            2496*1000,
            4992*1000,
    };


    private static final int[] BITRATES_YOUTUBE = {
            250000,
            500000,
            1000000,
            2000000,
            3500000,
    };
    private static final int[] RESOLUTIONS = {
            240,
            320,
            480,
            720,
            1080,
    };

}
