// Stand-in for the Fabric SDK AsyncTask (io.fabric.sdk.android.services.concurrency.AsyncTask):
// only its serial executor.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AsyncTask {
    /**
     * Runs tasks one at a time, in the order given, on one background thread of its own.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    private AsyncTask() {
    }
}
