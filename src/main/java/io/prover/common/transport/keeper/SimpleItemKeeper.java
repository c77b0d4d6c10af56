/*
 * Caches one server value with a time-to-live. requestValue starts a load through the loader
 * unless one is running or, when not forced, a fresh value exists. The shared request listener
 * stores the result with its time, clears the loading flag and tells the value listeners. A failed
 * or cancelled load only clears the flag and keeps the old value.
 */
package io.prover.common.transport.keeper;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleItemKeeper<T> implements ISimpleItemKeeper<T> {

    private final long ttlMs;
    private final Loader<T> loader;
    private final List<OnValueListener<T>> listeners = new CopyOnWriteArrayList<>();
    private final INetworkRequestListener<T> requestListener = new INetworkRequestListener.Builder<T>()
            .done(this::onLoaded)
            .error((request, e) -> loading = false)
            .cancel(request -> loading = false)
            .build();

    private T value;
    private long valueTimestamp;
    private volatile boolean loading;

    public SimpleItemKeeper(long ttlMs, Loader<T> loader) {
        this.ttlMs = ttlMs;
        this.loader = loader;
    }

    private void onLoaded(NetworkRequest request, T value) {
        this.value = value;
        valueTimestamp = System.currentTimeMillis();
        loading = false;
        for (OnValueListener<T> listener : listeners) {
            listener.onValue(value);
        }
    }

    @Override
    public T getValue() {
        // Before any load valueTimestamp is 0, so the age is huge and null is returned; with ttlMs
        // 60000, a loaded value is returned for 60 seconds.
        return System.currentTimeMillis() - valueTimestamp < ttlMs ? value : null;
    }

    @Override
    public void requestValue(Object request, boolean force) {
        if (loading || (!force && getValue() != null)) {
            return;
        }
        loading = true;
        loader.load(request, requestListener);
    }

    @Override
    public void addListener(OnValueListener<T> listener) {
        listeners.add(listener);
    }
}
