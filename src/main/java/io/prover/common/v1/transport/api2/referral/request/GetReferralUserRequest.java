/*
 * Builds an authenticated GET for a referral-program user and turns the JSON body into a
 * ReferralUser. The returned user's referrals list is filled only when the reply carries one.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.referral.response.ReferralUser;
import io.prover.common.v1.transport.model.IReferralUser;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the referral program (a ReferralUser): the one with the code or e-mail given, else the
 * signed-in user.
 */
public class GetReferralUserRequest extends ProverApi2Request<IReferralUser> {
    public GetReferralUserRequest(OkHttpClient httpClient, Session session, boolean withReferrals, String code, String email, INetworkRequestListener<IReferralUser> listener) {
        super(httpClient, session, RequestType.Get, "/referral/Referral/User", listener);
        // withReferrals goes out as the text "true" or "false"; code and email are passed on
        // exactly as the caller gave them.
        addParameter("withReferrals", String.valueOf(withReferrals));
        addParameter("code", code);
        addParameter("email", email);
    }

    @Override
    protected IReferralUser parse(String body, int code) throws IOException, JSONException {
        // The body must be a JSON object holding code, emailMasked and both counts, or
        // ReferralUser's constructor throws JSONException out of parse.
        return new ReferralUser(new JSONObject(body));
    }
}
