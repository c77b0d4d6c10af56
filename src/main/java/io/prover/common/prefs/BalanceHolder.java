package io.prover.common.prefs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;

/**
 * The wallet header of WalletAndPreferencesActivity: shows the balance, and spins the refresh
 * button while the requests it listens to run. Tapping the refresh button calls refresh().
 * Subclasses are built with (FrameLayout container, ImageView refreshView, LifecycleOwner).
 */
public abstract class BalanceHolder implements INetworkRequestListener<Object> {

    protected final TextView balanceView;
    protected final ImageView refreshView;
    /**
     * True from the start of a request until the balance arrives or a request fails.
     */
    protected boolean shouldAnimate;
    private ObjectAnimator refreshAnimator;

    public BalanceHolder(TextView balanceView, ImageView refreshView) {
        this.balanceView = balanceView;
        this.refreshView = refreshView;
        refreshView.setOnClickListener(v -> refresh());
    }

    /**
     * Asks the server for the balance again.
     */
    public abstract void refresh();

    public abstract void onActivityPause();

    public abstract void onActivityResume();

    protected void startRefreshBalanceAnimation() {
        if (refreshAnimator == null) {
            refreshAnimator = ObjectAnimator.ofFloat(refreshView, "rotation", 0f, 360f);
            refreshAnimator.setDuration(1000);
            refreshAnimator.setInterpolator(new LinearInterpolator());
            refreshAnimator.setRepeatCount(ValueAnimator.INFINITE);
            refreshAnimator.start();
        }
    }

    protected void stopRefreshBalanceAnimation() {
        if (refreshAnimator != null) {
            refreshAnimator.cancel();
            refreshAnimator = null;
            refreshView.setRotation(0f);
        }
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {
        shouldAnimate = true;
        startRefreshBalanceAnimation();
    }

    /**
     * The subclass stops the animation when the balance it waits for arrives.
     */
    @Override
    public void onNetworkRequestDone(NetworkRequest request, Object data) {
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        shouldAnimate = false;
        stopRefreshBalanceAnimation();
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        shouldAnimate = false;
        stopRefreshBalanceAnimation();
    }
}
