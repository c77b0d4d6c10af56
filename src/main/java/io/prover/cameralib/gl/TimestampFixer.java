/*
 * Converts frame timestamps from the elapsed-realtime clock to the System.nanoTime clock when the
 * matching mode is set, and otherwise passes them through unchanged. init picks the mode once, and
 * fix applies it to each timestamp.
 */
package io.prover.cameralib.gl;

import android.os.SystemClock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class TimestampFixer {

    @Retention(RetentionPolicy.SOURCE)
    @Target(value = {ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    public @interface FixMode {
        int NONE = 0;
        int REALTIME_ELAPSED_TO_SYSTEM_NANOS = 1;
    }

    private int mode = FixMode.NONE;

    public TimestampFixer() {

    }

    public void init(@FixMode int hintMode) {
        // Any value other than the two known modes leaves the current mode unchanged.
        switch (hintMode) {
            case FixMode.NONE:
                mode = FixMode.NONE;
                break;
            case FixMode.REALTIME_ELAPSED_TO_SYSTEM_NANOS:
                mode = FixMode.REALTIME_ELAPSED_TO_SYSTEM_NANOS;
        }
    }

    public long fix(long rawTimestamp) {
        if (mode == FixMode.REALTIME_ELAPSED_TO_SYSTEM_NANOS) {
            // The offset is measured anew on every call; e.g. elapsed 5,000,000,000 and nanoTime
            // 3,000,000,000 give 2,000,000,000, so a raw 4,900,000,000 becomes 2,900,000,000.
            long deltaT = SystemClock.elapsedRealtimeNanos() - System.nanoTime();
            return rawTimestamp - deltaT;
        }
        return rawTimestamp;
    }

}
