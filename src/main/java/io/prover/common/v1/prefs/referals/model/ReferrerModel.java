/*
 * Holds the state of the referrer row and sends referrer lookups and changes through the
 * transport. doSetReferrer records the pending value and sends it as an e-mail or a code. A
 * successful set hides the buttons and starts a fresh getReferrer, whose result replaces the
 * stored referrer and clears the pending value. Every completion, error or cancel path ends in
 * onNetworkRequestDone, which clears the progress flag and refreshes or inserts the referrer row.
 * The view holder reads and writes the public fields directly.
 */
package io.prover.common.v1.prefs.referals.model;

import android.util.Patterns;

import androidx.annotation.NonNull;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.prefs.referals.viewholder.ReferrerViewHolder;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IReferralUser;

public class ReferrerModel {
    public IReferralUser referrer;
    /**
     * Text being submitted; while non-null the view holder shows it instead of the stored
     * referrer's code.
     */
    public String changingReferrerTo;
    public boolean showButtons;
    public boolean showProgress;

    private final ReferralsModel parent;
    private final ProverTransport transport;
    private final ReferralsRecyclerViewAdapter adapter;

    public ReferrerModel(@NonNull ReferralsModel parent) {
        this.parent = parent;
        this.transport = parent.transport;
        this.adapter = this.parent.adapter;
    }

    /**
     * Sends the referrer entered by the user, either as an e-mail or as a code.
     */
    public void doSetReferrer(ReferrerViewHolder vh, String code) {
        this.changingReferrerTo = code;
        vh.showProgress();

        // Text matching the platform e-mail pattern goes as the second argument, and anything else
        // goes as the code in the first.
        if (Patterns.EMAIL_ADDRESS.matcher(code).matches()) {
            // email
            transport.setReferrer(null, code, setReferrerListener);
        } else {
            // code
            transport.setReferrer(code, null, setReferrerListener);
        }
    }

    /**
     * Updates referrer data.
     */
    public void updateReferrer() {
        transport.getReferrer(getReferrerListener);
    }

    public void onNetworkRequestStart(NetworkRequest request) {
        this.showProgress = true;
    }

    private void setReferrerDone(NetworkRequest request, String code) {
        showButtons = false;
        onNetworkRequestDone(true);
        // The set response value is not used; the referrer is read again so the row shows what the
        // server now returns.
        updateReferrer();
    }

    private void getReferrerDone(NetworkRequest request, IReferralUser referralUser) {
        showButtons = false;
        referrer = referralUser;
        // Clearing the pending value lets the view holder fall back to the stored referrer's code.
        changingReferrerTo = null;
        onNetworkRequestDone(true);
    }

    private final INetworkRequestListener<IReferralUser> getReferrerListener
        = new INetworkRequestListener.Builder<IReferralUser>()
        .done(this::getReferrerDone)
        .error(this::onNetworkRequestError)
        .build();

    /**
     * Only this listener has start and cancel hooks, so showProgress is raised for set requests
     * and never for a plain reload.
     */
    private final INetworkRequestListener<String> setReferrerListener
        = new INetworkRequestListener.Builder<String>()
        .done(this::setReferrerDone)
        .error(this::onNetworkRequestError)
        .start(this::onNetworkRequestStart)
        .cancel(this::onNetworkRequestCancel)
        .build();

    private void onNetworkRequestCancel(NetworkRequest request) {
        onNetworkRequestDone(false);
    }

    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        onNetworkRequestDone(false);
        parent.onNetworkRequestError(request, e);
    }

    private void onNetworkRequestDone(boolean done) {
        showProgress = false;
        // 3 is the referrer item's view type
        int itemPos = adapter.getItemPosition(3);
        // A negative position means no referrer row is listed; the row is inserted only after
        // success, so a failed or cancelled request adds nothing.
        if (itemPos >= 0) {
            adapter.notifyItemChanged(itemPos);
        } else if (done) {
            adapter.insertReferrer();
        }
    }
}
