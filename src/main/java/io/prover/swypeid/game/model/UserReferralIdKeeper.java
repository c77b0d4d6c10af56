/*
 * Keeps the referral user loaded for the current session. update asks the transport for it unless
 * a load has already finished for an equal session; on completion the request's session is
 * recorded and the result stored. getReferralUrl builds a sharing link from the stored code. The
 * start, error and cancel callbacks do nothing, so a failed load keeps the earlier data and the
 * next update sends a new request.
 */
package io.prover.swypeid.game.model;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.referral.request.GetReferralUserRequest;
import io.prover.common.v1.transport.model.IReferralUser;

/**
 * Loads and keeps User Referral ID and any data related
 */
public class UserReferralIdKeeper implements INetworkRequestListener<IReferralUser> {

    private final ProverTransport transport;
    private Session referrerIdLoadedForSession;
    private IReferralUser referralUser;

    public UserReferralIdKeeper(ProverTransport transport) {
        this.transport = transport;
    }

    /**
     * Call to make sure IDs are updated
     */
    public void update() {
        // A request goes out on the first call, after the session changes, or while no load has
        // completed.
        if (referrerIdLoadedForSession!=null && referrerIdLoadedForSession.equals(transport.getSession())) {
            // We already loaded it for this one
            return;
        }
        transport.getReferralUser(true, null, null, this);
    }

    public IReferralUser getReferralUser() {
        return referralUser;
    }

    /**
     * If referral is loaded, will produce its URL, ready for sharing
     */
    public String getReferralUrl() {
        // Read into a local so the null check and getCode use the same object even if a response
        // replaces the field in between.
        IReferralUser referral = referralUser;
        if (referral==null) {
            return null;
        }
        String code = referral.getCode();
        // Null is returned both before any user loads and when the loaded user has no code.
        if (code == null) {
            return null;
        }
        return "https://app.example?invite=" + code;
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest networkRequest) {

    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, IReferralUser result) {
        if (request instanceof GetReferralUserRequest) {
            // Only this request type records a session; the stored user is replaced by any result
            // that arrives, null included.
            referrerIdLoadedForSession = ((GetReferralUserRequest) request).getSession();
        }

        referralUser = result;
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {

    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {

    }
}
