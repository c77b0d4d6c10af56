/*
 * Delivers a one-argument event, calling the stored NotifyCaller once per listener on the
 * handler's thread.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * Listeners of an event with one argument.
 */
public class ListenerList1<L, A> extends ListenerListBase<L> {

    public interface NotifyCaller<L, A> {
        void notifyListener(L listener, A a);
    }

    private final NotifyCaller<L, A> caller;

    public ListenerList1(Handler handler, NotifyCaller<L, A> caller) {
        super(handler);
        this.caller = caller;
    }

    public void postNotifyEvent(A a) {
        // The argument is captured here, so later delivery passes this value.
        post(listener -> caller.notifyListener(listener, a));
    }
}
