/*
 * Snapshot of how long recording at a given bitrate could continue before the storage holding a
 * file fills, taken when the object is built.
 */
package io.prover.cameralib.model;

import android.os.StatFs;

import java.io.File;

public class RecordingEstimate {
    public final long timestamp;
    public final long freeSpace;
    public final File file;
    public final int bitrate;
    public final float estimatedAvailableTimeToRecordSec;

    public RecordingEstimate(File file, int bitrate) {
        this.file = file;
        this.bitrate = bitrate;
        this.freeSpace = getFreeSpace(file);
        // Free bytes divided by bytes per second: 1,000,000,000 bytes free at bitrate 8,000,000
        // gives 1,000,000 bytes per second and 1000 s.
        this.estimatedAvailableTimeToRecordSec = ((float)this.freeSpace) /(bitrate / 8);
        timestamp = System.currentTimeMillis();
    }

    private static long getFreeSpace(File outputFile) {
        File dest = outputFile;
        // A file not yet created is measured through its parent directory's file system.
        if(!dest.exists())
            dest = dest.getParentFile();
        StatFs stat = new StatFs(dest.getPath());
        long bytesPerBlock = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * bytesPerBlock;
    }

    @Override
    public String toString() {
        return "RecordingEstimate{" +
                "timestamp=" + timestamp +
                ", freeSpace=" + freeSpace +
                ", file=" + file +
                ", bitrate=" + bitrate +
                ", estimatedAvailableTimeToRecordSec=" + estimatedAvailableTimeToRecordSec +
                '}';
    }
}
