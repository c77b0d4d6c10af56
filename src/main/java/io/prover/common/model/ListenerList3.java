/*
 * Delivers a three-argument event, calling the stored NotifyCaller once per listener on the
 * handler's thread.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * Listeners of an event with three arguments.
 */
public class ListenerList3<L, A, B, C> extends ListenerListBase<L> {

    public interface NotifyCaller<L, A, B, C> {
        void notifyListener(L listener, A a, B b, C c);
    }

    private final NotifyCaller<L, A, B, C> caller;

    public ListenerList3(Handler handler, NotifyCaller<L, A, B, C> caller) {
        super(handler);
        this.caller = caller;
    }

    public void postNotifyEvent(A a, B b, C c) {
        // All three arguments are captured at posting time and handed over at delivery.
        post(listener -> caller.notifyListener(listener, a, b, c));
    }
}
