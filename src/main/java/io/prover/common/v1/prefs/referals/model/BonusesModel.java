package io.prover.common.v1.prefs.referals.model;

import androidx.annotation.NonNull;

/**
 * The bonuses section of the referrals page. The server offers the app no bonus list and the page
 * has no bonus rows, so loading ends at once with nothing to show.
 */
public class BonusesModel {
    private final Runnable onRefreshDone;
    private boolean refreshing;

    BonusesModel(@NonNull ReferralsModel parent, @NonNull Runnable onRefreshDone) {
        this.onRefreshDone = onRefreshDone;
    }

    /**
     * Loads the first page of bonuses.
     */
    public void loadHead() {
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
