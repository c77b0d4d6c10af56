/*
 * Issues a GET for a proof-of-work challenge, built without a Session, unlike the referral
 * requests. It parses the body into a HashCashTask whose base and difficulty are both required.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the proof of work that a verification session costs.
 */
public class GetHashCashTaskRequest extends ProverApi2Request<HashCashTask> {
    public GetHashCashTaskRequest(OkHttpClient httpClient, INetworkRequestListener<HashCashTask> listener) {
        super(httpClient, RequestType.Get, "/verification/Verification/HashCash", listener);
    }

    @Override
    protected HashCashTask parse(String body, int code) throws IOException, JSONException {
        // A body lacking base or an integer difficulty throws JSONException out of parse.
        return new HashCashTask(new JSONObject(body));
    }
}
