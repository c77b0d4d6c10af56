/*
 * Builds and coordinates the models behind the referrals screen: a referrer model and three child
 * models (bonuses, referral tree, earnings). These models share this object's transport, adapter,
 * root view and application context, and construction starts their loads. Each child gets
 * onChildRefreshDone as its callback. refresh() marks all three as refreshing before reloading, so
 * the optional listener fires once none of them reports refreshing. Network errors from the models
 * come back through onNetworkRequestError, which shows a short snackbar.
 */
package io.prover.common.v1.prefs.referals.model;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;

import java.util.ArrayList;
import java.util.List;

public class ReferralsModel {
    public final BonusesModel bonuses;
    public final ReferralsTreeModel referrals;
    public final EarningsModel earnings;
    private final List<ReferralInList> referralsList = new ArrayList<>();
    /**
     * Package-private so the models in this package can read the root view, context, transport and
     * adapter; these must be assigned before the models are constructed below.
     */
    final View root;
    final Context context;
    final ProverTransport transport;
    final ReferralsRecyclerViewAdapter adapter;
    private final ReferrerModel referrer;
    private final OnRefreshDoneListener refreshDoneListener;

    public ReferralsModel(
        @NonNull Context context,
        @NonNull View root,
        @NonNull ReferralsRecyclerViewAdapter adapter,
        @Nullable OnRefreshDoneListener refreshDoneListener
    ) {
        this.root = root;
        // Only the application context is stored, while the transport instance is looked up with
        // the context that was passed in.
        this.context = context.getApplicationContext();
        this.transport = ProverTransport.getInstance(context);
        this.adapter = adapter;
        this.refreshDoneListener = refreshDoneListener;

        // Children are built after the shared fields because their constructors read them, e.g.
        // ReferrerModel copies parent.transport and parent.adapter.
        referrer = new ReferrerModel(this);
        bonuses = new BonusesModel(this, this::onChildRefreshDone);
        referrals = new ReferralsTreeModel(this, this::onChildRefreshDone);
        earnings = new EarningsModel(this, this::onChildRefreshDone);

        loadRequiredItems();
    }

    private void loadRequiredItems() {
        referrer.updateReferrer();
        referrals.loadRootUser();
        earnings.loadAdd();
        bonuses.loadHead();
    }

    public ReferrerModel getReferrer() {
        return referrer;
    }

    public List<ReferralInList> getReferralsList() {
        return referralsList;
    }

    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        final Snackbar snackbar = Snackbar.make(
            root,
            ErrorHelper.getErrorMessage(e, root.getContext()),
            Snackbar.LENGTH_SHORT
        );
        snackbar.show();
    }

    public void refresh() {
        // Setting the flags before reloading lets onChildRefreshDone hold back the listener until
        // every child has finished; the referrer reload is not part of that check.
        bonuses.setRefreshing();
        referrals.setRefreshing();
        earnings.setRefreshing();
        loadRequiredItems();
    }

    private void onChildRefreshDone() {
        // Runs on each child's callback, and only the last child to stop refreshing triggers the
        // listener, e.g. if earnings finishes last, the bonuses and tree callbacks do nothing.
        if (
            !bonuses.isRefreshing()
                && !referrals.isRefreshing()
                && !earnings.isRefreshing()
        ) {
            if (refreshDoneListener != null) {
                refreshDoneListener.onRefreshDone();
            }
        }
    }

    public interface OnRefreshDoneListener {
        void onRefreshDone();
    }
}
