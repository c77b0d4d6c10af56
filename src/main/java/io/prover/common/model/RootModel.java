package io.prover.common.model;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.api2.ProverTransport;

/**
 * A screen's model: its transport, its mission and its accounting. Observes the screen's
 * lifecycle; while the screen is started, every failed network request reaches
 * onNetworkRequestError.
 */
public class RootModel<T, M, A extends IAccounting> implements LifecycleObserver {
    public final T transport;
    public final M mission;
    public final A accounting;

    private final ProverTransport network;
    private final INetworkRequestListener<Object> networkListener = new INetworkRequestListener.Builder<Object>()
            .error(this::onNetworkRequestError)
            .build();

    public RootModel(Activity activity, T transport, M mission, A accounting) {
        this.transport = transport;
        this.mission = mission;
        this.accounting = accounting;
        this.network = ProverTransport.getInstance(activity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStartListening() {
        network.addNetworkListener(networkListener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStopListening() {
        network.removeNetworkListener(networkListener);
    }

    /**
     * Called on the main thread; does nothing here.
     */
    protected void onNetworkRequestError(NetworkRequest request, Exception e) {
    }
}
