/*
 * Holds a network-fetched value as LiveData and refetches it when it is missing or older than
 * valueTimeout. update hands the shared listener to the Executor. On success the fetch time is
 * recorded and the data posted, and setValue then clears the updating flag; an error clears the
 * flag directly. getValue on an outdated value starts an overwriting update and returns null until
 * fresh data arrives.
 */
package io.prover.common.transport.keeper;

import androidx.lifecycle.LiveData;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;

public class LiveNetworkDataKeeper<T> extends LiveData<T> {

    private static final long MAX_REQUEST_TIME = 30000;

    public interface Executor<T> {
        public void executeRequest(INetworkRequestListener<T> listener);
    }

    private INetworkRequestListener<T> listener
            = new INetworkRequestListener.Builder<T>()
                .done((request, data) -> onNetRequestDone(request, data))
                .error((request, e) -> onNetRequestError(request, e))
            .build();

    private final long valueTimeout;
    private final Executor<T> executor;

    private long startRequestTimestamp = 0;
    private long valueTimestamp;
    private volatile boolean updating = false;

    public LiveNetworkDataKeeper(long valueTimeout, Executor<T> executor) {
        this.valueTimeout = valueTimeout;
        this.executor = executor;
    }

    private void onNetRequestError(NetworkRequest request, Exception e) {

        startRequestTimestamp = 0;
        updating = false;
    }

    private void onNetRequestDone(NetworkRequest request, T data) {

        startRequestTimestamp = 0;
        valueTimestamp = System.currentTimeMillis();
        postValue(data);
    }

    public void update(boolean overwrite) {
        if (updating) {
            return;
        }

        // Without overwrite, a request started less than MAX_REQUEST_TIME ms ago blocks a new one.
        // Both callbacks reset the start time to 0, so after a response this check passes.
        if ((!overwrite) && (System.currentTimeMillis() - startRequestTimestamp < MAX_REQUEST_TIME)) {
            return;
        }

        startRequestTimestamp = System.currentTimeMillis();
        updating = true;

        executor.executeRequest(listener);
    }

    public void clear() {
        postValue(null);
        valueTimestamp = 0;
    }

    public boolean isOutdated() {
        return (super.getValue() == null) ||
                (System.currentTimeMillis() - valueTimestamp >= valueTimeout);
    }

    @Override
    public T getValue() {

        if (isOutdated()) {
            update(true);
            return null;
        }

        return super.getValue();
    }

    @Override
    protected void setValue(T value) {
        super.setValue(value);

        // A null value, as posted by clear, leaves the flag set.
        if (value != null) {
            updating = false;
        }
    }
}
