// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): only remembers that
// it was set up and writes to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        initialized = true;
        Log.d("Fabric", "with: " + kits.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
