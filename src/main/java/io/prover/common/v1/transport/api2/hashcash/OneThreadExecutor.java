package io.prover.common.v1.transport.api2.hashcash;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one after another on a single named thread with the given Android thread priority
 * (e.g. Process.THREAD_PRIORITY_BACKGROUND); the thread ends when it has been idle a while.
 */
public class OneThreadExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public OneThreadExecutor(String name, int priority) {
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(() -> {
                    Process.setThreadPriority(priority);
                    runnable.run();
                }, name));
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
