/*
 * Defines a GET of the payments quotes endpoint, built without a Session, and turns the JSON reply
 * body into ICurrencyRates.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.CurrencyRatesApi2;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrencyQuotesRequest extends ProverApi2Request<ICurrencyRates> {
    public GetCurrencyQuotesRequest(OkHttpClient httpClient, INetworkRequestListener<ICurrencyRates> networkRequestListener) {
        super(httpClient, RequestType.Get, "/payments/Payments/Quotes", networkRequestListener);
    }


    @Override
    protected ICurrencyRates parse(String responcse, int code) throws IOException, JSONException {
        final JSONObject response = new JSONObject(responcse);

        return new CurrencyRatesApi2(response);
    }
}
