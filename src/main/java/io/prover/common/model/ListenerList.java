package io.prover.common.model;

import android.os.Handler;

/**
 * Listeners of an event without arguments; caller says how one listener is told, e.g.
 * OnReloadedListener::onReloaded.
 */
public class ListenerList<L> extends ListenerListBase<L> {

    public interface NotifyCaller<L> {
        void notifyListener(L listener);
    }

    private final NotifyCaller<L> caller;

    public ListenerList(Handler handler, NotifyCaller<L> caller) {
        super(handler);
        this.caller = caller;
    }

    public void postNotifyEvent() {
        post(caller::notifyListener);
    }
}
