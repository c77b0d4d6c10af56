package io.prover.common.transport.keeper;

import io.prover.common.transport.base.INetworkRequestListener;

/**
 * Keeps one value loaded from the server for a while.
 */
public interface ISimpleItemKeeper<T> {

    /**
     * @return the value, or null if none has loaded or it has outlived its time
     */
    T getValue();

    /**
     * Loads the value unless a load is running or, without force, the value is still fresh.
     */
    void requestValue(Object request, boolean force);

    void addListener(OnValueListener<T> listener);

    interface OnValueListener<T> {
        void onValue(T value);
    }

    interface Loader<T> {
        void load(Object request, INetworkRequestListener<T> listener);
    }
}
