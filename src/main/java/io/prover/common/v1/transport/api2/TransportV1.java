/*
 * Ties a screen's lifecycle to the shared ProverTransport. Each request started with
 * networkListener forwards its data to every listener in onNetworkRequestDoneListener, but only
 * while the lifecycle owner is not destroyed. Errors do not pass through here, because
 * networkListener is built with a done handler only.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen's transport: requests it starts with networkListener report their data to
 * onNetworkRequestDoneListener, until the screen is destroyed.
 */
public class TransportV1 {

    public final ProverTransport transport;
    /**
     * A copy-on-write list, so a listener may add or remove itself during a callback without
     * breaking the loop in onNetworkRequestDone.
     */
    public final List<INetworkRequestBasicListener<Object>> onNetworkRequestDoneListener = new CopyOnWriteArrayList<>();
    protected final INetworkRequestListener<Object> networkListener = new INetworkRequestListener.Builder<Object>()
            .done(this::onNetworkRequestDone)
            .build();
    private final LifecycleOwner lifecycleOwner;

    public TransportV1(Context context, LifecycleOwner lifecycleOwner) {
        this.transport = ProverTransport.getInstance(context);
        this.lifecycleOwner = lifecycleOwner;
    }

    private void onNetworkRequestDone(NetworkRequest request, Object data) {
        // Once the owner is destroyed, results still arriving are dropped rather than delivered to
        // a dead screen.
        if (lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            for (INetworkRequestBasicListener<Object> listener : onNetworkRequestDoneListener) {
                listener.onNetworkRequestDone(request, data);
            }
        }
    }

    /**
     * Getting ready to work refreshes the balance the work is paid from.
     */
    public void setBeReadyToWork(boolean ready) {
        if (ready) {
            // Passing false does nothing, so the balance is never cleared here.
            transport.balance.update(false);
        }
    }
}
