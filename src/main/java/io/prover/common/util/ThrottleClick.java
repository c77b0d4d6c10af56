package io.prover.common.util;

import android.view.View;

/**
 * A click listener that passes on at most one click per interval (500 ms unless given), so a
 * double tap does not open a screen twice or toggle recording back.
 */
public class ThrottleClick implements View.OnClickListener {

    private final View.OnClickListener listener;
    private final Throttle gate;

    public ThrottleClick(View.OnClickListener listener) {
        this(Throttle.DEFAULT_INTERVAL_MS, listener);
    }

    public ThrottleClick(Runnable action) {
        this(Throttle.DEFAULT_INTERVAL_MS, v -> action.run());
    }

    public ThrottleClick(int intervalMs, View.OnClickListener listener) {
        this.listener = listener;
        this.gate = new Throttle(intervalMs, null);
    }

    @Override
    public void onClick(View v) {
        if (gate.accept()) {
            listener.onClick(v);
        }
    }
}
