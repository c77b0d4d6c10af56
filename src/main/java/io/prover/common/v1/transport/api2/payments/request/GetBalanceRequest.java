/*
 * Reads the balance, with the session, and parses it into a BalanceReply together with the
 * currency rates supplied by the caller. ProverTransport.requestBalance builds it only after a
 * quotes request succeeds, so the rates are the ones just fetched.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.BalanceReply;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBalanceRequest extends ProverApi2Request<IBalance> {
    private final ICurrencyRates rates;

    public GetBalanceRequest(OkHttpClient httpClient, Session session, ICurrencyRates rates, INetworkRequestListener<IBalance> listener) {
        super(httpClient, session, RequestType.Get, "/payments/Payments/Balance", listener);
        this.rates = rates;
    }

    @Override
    protected IBalance parse(String body, int code) throws IOException, JSONException {
        // The rates are passed through unchanged; the request itself only carries the session.
        return new BalanceReply(new JSONObject(body), rates);
    }
}
