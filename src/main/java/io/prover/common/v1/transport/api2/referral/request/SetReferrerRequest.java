/*
 * Sends an authenticated PUT to the same path that GetReferrerRequest reads, carrying the invite
 * code and the e-mail as parameters. It returns the "referrer" string from the reply body.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets who invited the signed-in user, by invite code or by e-mail; the reply is the referrer's
 * code.
 */
public class SetReferrerRequest extends ProverApi2Request<String> {
    public SetReferrerRequest(OkHttpClient httpClient, Session session, String code, String email, INetworkRequestListener<String> listener) {
        super(httpClient, session, RequestType.Put, "/referral/Referral/Referrer", listener);
        addParameter("code", code);
        addParameter("email", email);
    }

    @Override
    protected String parse(String body, int code) throws IOException, JSONException {
        // A reply without a "referrer" string throws JSONException out of parse instead of
        // yielding null.
        return new JSONObject(body).getString("referrer");
    }
}
