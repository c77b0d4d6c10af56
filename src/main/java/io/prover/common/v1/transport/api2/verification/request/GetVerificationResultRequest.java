/*
 * Sends a GET with the verification id as its only parameter and parses the reply into a
 * VerificationResultReply. Like the other verification requests here, it is built without a
 * Session.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks what the server found for the file of a verification session.
 */
public class GetVerificationResultRequest extends ProverApi2Request<VerificationResultReply> {
    public GetVerificationResultRequest(OkHttpClient httpClient, String verificationId, INetworkRequestListener<VerificationResultReply> listener) {
        super(httpClient, RequestType.Get, "/verification/Verification/Result", listener);
        addParameter("verificationId", verificationId);
    }

    @Override
    protected VerificationResultReply parse(String body, int code) throws IOException, JSONException {
        // false marks the reply as fresh from the server rather than read back from storage; an
        // unknown status in the body throws JSONException.
        return new VerificationResultReply(new JSONObject(body), false);
    }
}
