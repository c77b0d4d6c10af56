package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.hashcash.HashCash;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a verification session for the file of that hash (Base64), paid by a hashcash task solved
 * for it; the reply is the session's verification id.
 */
public class StartVerificationRequest extends ProverApi2Request<String> {
    public StartVerificationRequest(OkHttpClient httpClient, String fileHash, HashCash hashCash, INetworkRequestListener<String> listener) {
        super(httpClient, RequestType.Post, "/verification/Verification/Start", listener);
        addParameter("fileHash", fileHash);
        addParameter("base", hashCash.question.task.base);
        addParameter("answer", hashCash.answer);
    }

    @Override
    protected String parse(String body, int code) throws IOException, JSONException {
        return new JSONObject(body).getString("verificationId");
    }
}
