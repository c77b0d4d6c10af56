package io.prover.common.v1.prefs.referals.model;

import androidx.annotation.NonNull;

/**
 * The earnings section of the referrals page. The server offers the app no earnings list and the
 * page has no earnings rows, so loading ends at once with nothing to show.
 */
public class EarningsModel {
    private final Runnable onRefreshDone;
    private boolean refreshing;

    EarningsModel(@NonNull ReferralsModel parent, @NonNull Runnable onRefreshDone) {
        this.onRefreshDone = onRefreshDone;
    }

    /**
     * Loads the next page of earnings.
     */
    public void loadAdd() {
        refreshing = false;
        onRefreshDone.run();
    }

    public void setRefreshing() {
        refreshing = true;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
