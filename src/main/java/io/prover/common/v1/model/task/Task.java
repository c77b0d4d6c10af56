package io.prover.common.v1.model.task;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.util.ICancellable;

/**
 * Work done in numbered steps, one after another, each finishing asynchronously. Listeners hear on
 * the main thread of each step done, with the data gathered so far; the last step reports
 * Integer.MAX_VALUE as the total, meaning the task is finished. A failed step stops the task.
 * start() runs from the first step not done, so a cancelled task goes on where it stopped;
 * reset() forgets the steps done.
 *
 * @param <D> the data the steps gather
 * @param <T> the task's own type, returned by the set-up methods
 */
public abstract class Task<D, T extends Task<D, T>> {

    public interface OnStepDoneListener<D> {
        void onStepDone(D data, int step, int totalSteps);
    }

    public interface OnErrorListener {
        void onError(Task<?, ?> task, Exception e, boolean hardError);
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final D data;
    private final int totalSteps;
    private OnStepDoneListener<D> onStepDoneListener;
    private OnErrorListener onErrorListener;
    private int stepsDone;
    private boolean running;
    private StepCallback current;

    protected Task(D data, int totalSteps) {
        this.data = data;
        this.totalSteps = totalSteps;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T onStepDone(OnStepDoneListener<D> listener) {
        onStepDoneListener = listener;
        return self();
    }

    public T onError(OnErrorListener listener) {
        onErrorListener = listener;
        return self();
    }

    /**
     * Starts the first step not done; does nothing while running or once finished.
     */
    public T start() {
        if (!running && stepsDone < totalSteps) {
            running = true;
            runNextStep();
        }
        return self();
    }

    /**
     * Stops the running step; what it reports later is dropped.
     */
    public void cancel() {
        running = false;
        if (current != null) {
            current.cancellable.cancel();
            current = null;
        }
    }

    /**
     * Cancels and forgets every step done.
     */
    public void reset() {
        cancel();
        stepsDone = 0;
        onReset();
    }

    protected int getStepsDone() {
        return stepsDone;
    }

    /**
     * Marks the first steps as done without running them, e.g. when data from an earlier run is
     * given; call before start().
     */
    protected void skipSteps(int steps) {
        stepsDone = steps;
    }

    /**
     * Starts the work of a step, which reports its end to the callback, from any thread, with
     * what saves its result into the data.
     *
     * @return what stops the work
     */
    protected abstract ICancellable runStep(int step, StepCallback callback);

    /**
     * Forgets the data the steps gathered.
     */
    protected abstract void onReset();

    /**
     * Whether the task goes on after this step; false leaves it stopped, to go on with start().
     */
    protected boolean shouldContinueAfter(int step) {
        return true;
    }

    private void runNextStep() {
        StepCallback callback = new StepCallback(stepsDone + 1);
        current = callback;
        callback.cancellable = runStep(callback.step, callback);
    }

    /**
     * Reports the end of one run of one step; reports of a cancelled run are dropped.
     */
    protected final class StepCallback {
        private final int step;
        private ICancellable cancellable = () -> { };

        private StepCallback(int step) {
            this.step = step;
        }

        public void done(Runnable saveResult) {
            handler.post(() -> {
                if (current != this) {
                    return;
                }
                current = null;
                saveResult.run();
                stepsDone = step;
                boolean last = step == totalSteps;
                running = !last && shouldContinueAfter(step);
                if (onStepDoneListener != null) {
                    onStepDoneListener.onStepDone(data, step, last ? Integer.MAX_VALUE : totalSteps);
                }
                if (running && current == null) {
                    runNextStep();
                }
            });
        }

        public void error(Exception e, boolean hardError) {
            handler.post(() -> {
                if (current != this) {
                    return;
                }
                current = null;
                running = false;
                if (onErrorListener != null) {
                    onErrorListener.onError(Task.this, e, hardError);
                }
            });
        }
    }
}
