package io.prover.common.model;

import android.os.Handler;

/**
 * Listeners of an event with two int arguments, e.g. a new and an old state.
 */
public class ListenerList2Int<L> extends ListenerListBase<L> {

    public interface NotifyCaller<L> {
        void notifyListener(L listener, int a, int b);
    }

    private final NotifyCaller<L> caller;

    public ListenerList2Int(Handler handler, NotifyCaller<L> caller) {
        super(handler);
        this.caller = caller;
    }

    public void postNotifyEvent(int a, int b) {
        post(listener -> caller.notifyListener(listener, a, b));
    }
}
