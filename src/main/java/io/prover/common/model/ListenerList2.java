/*
 * Delivers a two-argument event, calling the stored NotifyCaller once per listener on the
 * handler's thread.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * Listeners of an event with two arguments.
 */
public class ListenerList2<L, A, B> extends ListenerListBase<L> {

    public interface NotifyCaller<L, A, B> {
        void notifyListener(L listener, A a, B b);
    }

    private final NotifyCaller<L, A, B> caller;

    public ListenerList2(Handler handler, NotifyCaller<L, A, B> caller) {
        super(handler);
        this.caller = caller;
    }

    public void postNotifyEvent(A a, B b) {
        // Both arguments are captured now and handed over at delivery.
        post(listener -> caller.notifyListener(listener, a, b));
    }
}
