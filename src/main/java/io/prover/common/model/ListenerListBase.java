package io.prover.common.model;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one event. An event may be raised on any thread; it is delivered on the
 * handler's thread to the listeners registered at delivery time, in the order they were added.
 */
abstract class ListenerListBase<L> {

    interface Delivery<L> {
        void deliver(L listener);
    }

    private final Handler handler;
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    ListenerListBase(Handler handler) {
        this.handler = handler;
    }

    public void add(L listener) {
        listeners.add(listener);
    }

    void post(Delivery<L> delivery) {
        handler.post(() -> {
            for (L listener : listeners) {
                delivery.deliver(listener);
            }
        });
    }
}
