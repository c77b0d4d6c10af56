/*
 * Sends an authenticated GET for the signed-in user's referrer and maps the reply to a
 * ReferralUser, or to null when the reply names no referrer.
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
 * The user who invited the signed-in user; null when nobody did.
 */
public class GetReferrerRequest extends ProverApi2Request<IReferralUser> {
    public GetReferrerRequest(OkHttpClient httpClient, Session session, INetworkRequestListener<IReferralUser> listener) {
        super(httpClient, session, RequestType.Get, "/referral/Referral/Referrer", listener);
    }

    @Override
    protected IReferralUser parse(String body, int code) throws IOException, JSONException {
        JSONObject json = new JSONObject(body);
        // A reply without a "code" key, such as an empty object, means no referrer, so null is
        // returned instead of letting ReferralUser fail on the missing field.
        return json.has("code") ? new ReferralUser(json) : null;
    }
}
