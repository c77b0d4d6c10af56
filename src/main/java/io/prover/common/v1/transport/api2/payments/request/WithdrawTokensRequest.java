/*
 * Submits a token withdrawal as a session-bound POST with destination address, message, app
 * package name and amount, and wraps the JSON reply in a WithdrawTokensReply.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.WithdrawTokensReply;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensRequest extends ProverApi2Request<IWithdrawTokensReply> {
    public WithdrawTokensRequest(OkHttpClient httpClient, Session session, String address, String message, BigInteger amount, INetworkRequestListener<IWithdrawTokensReply> matchListener) {
        super(httpClient, session, RequestType.Post, "/payments/Payments/Withdraw", matchListener);

        addParameter("address", address);
        addParameter("message", message);

        addParameter("application", ProverApplication.getAppPackageName());
        // The BigInteger is divided by 10^6 and sent as a decimal string, so 2500000 becomes
        // "2.5".
        addParameter("amount", Double.toString(amount.doubleValue() / 1E06));
    }


    @Override
    protected IWithdrawTokensReply parse(String responcse, int code) throws IOException, JSONException {
        final JSONObject response = new JSONObject(responcse);

        return new WithdrawTokensReply(response);
    }
}
