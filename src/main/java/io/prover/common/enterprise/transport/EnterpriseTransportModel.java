/*
 * Builds the enterprise account's HTTP requests as ProverApi2Request objects and runs them on the
 * shared ProverTransport, each with the transport's current session. Each request overrides parse
 * to turn the JSON reply body into a response object, and that object reaches the caller's
 * listener. The model also creates FeeEstimateKeeper instances bound to it, and those keepers call
 * estimateFee back on it.
 */
package io.prover.common.enterprise.transport;

import android.content.Context;

import io.prover.common.enterprise.model.EnterpriseAccounting;
import io.prover.common.enterprise.model.FeeEstimateKeeper;
import io.prover.common.enterprise.transport.response.EnterpriseBalance;
import io.prover.common.enterprise.transport.response.FeeEstimate;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.ProverTransport;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enterprise account's requests, sent through the application's transport and session.
 */
public class EnterpriseTransportModel {

    private final ProverTransport transport;
    /**
     * One OkHttp client per model, shared by every request this model sends.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private EnterpriseAccounting accounting;

    public EnterpriseTransportModel(Context context) {
        this.transport = ProverTransport.getInstance(context);
    }

    public void setAccounting(EnterpriseAccounting accounting) {
        this.accounting = accounting;
    }

    public void updateBalance(Object request, INetworkRequestListener<EnterpriseBalance> listener) {
        // parse ignores the HTTP code and reads the body as JSON; a body that is not a JSON object
        // with a "balance" string makes parse throw JSONException.
        transport.execute(new ProverApi2Request<EnterpriseBalance>(httpClient, transport.getSession(), RequestType.Get, "/payments/Payments/Balance", listener) {
            @Override
            protected EnterpriseBalance parse(String body, int code) throws JSONException {
                return new EnterpriseBalance(new JSONObject(body));
            }
        });
    }

    /**
     * Asks the server for an offer for the order type (and QR code) and reads its price.
     */
    public void estimateFee(OrderType orderType, String qrCode, INetworkRequestListener<FeeEstimate> listener) {
        transport.execute(new ProverApi2Request<FeeEstimate>(httpClient, transport.getSession(), RequestType.Get, "/orders/Orders/Offer", listener) {
            {
                addParameter("type", orderType.name());
                addParameter("qrCode", qrCode);
            }

            @Override
            protected FeeEstimate parse(String body, int code) throws JSONException {
                // The order type is passed along so that the FeeEstimate records which kind of
                // order it prices.
                return new FeeEstimate(orderType, new JSONObject(body));
            }
        });
    }

    /**
     * Each keeper holds its own cached fee and its own listeners; several keepers can share this
     * model.
     */
    public FeeEstimateKeeper createEstimateKeeper(OnGotEstimateFeeListener feeListener, OnGetFeeErrorListener errorListener) {
        return new FeeEstimateKeeper(this, feeListener, errorListener);
    }

    public interface OnBalanceUpdateListener {
        void onBalanceUpdate(EnterpriseBalance balance);
    }

    public interface OnGotEstimateFeeListener {
        void onGotFeeEstimate(OrderType orderType, FeeEstimate fee);
    }

    public interface OnGetFeeErrorListener {
        void onGetFeeError(Exception e);
    }
}
