/*
 * Fetches withdrawal fee information with a session-bound GET and wraps the JSON reply in a
 * WithdrawTokensInfoReply for the listener.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.WithdrawTokensInfoReply;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensInfoRequest extends ProverApi2Request<IWithdrawTokensFeeInfo> {
    public WithdrawTokensInfoRequest(OkHttpClient httpClient, Session session, INetworkRequestListener<IWithdrawTokensFeeInfo> withdrawTokensInfoRequestListener) {
        super(httpClient, session, RequestType.Get, "/payments/Payments/WithdrawInfo", withdrawTokensInfoRequestListener);
    }


    @Override
    protected IWithdrawTokensFeeInfo parse(String responcse, int code) throws IOException, JSONException {
        final JSONObject response = new JSONObject(responcse);

        return new WithdrawTokensInfoReply(response);
    }
}
