/*
 * Asks the server, with the session, for its offer on one order type. The type is kept in a field
 * because the reply is turned into an Offer together with that type.
 */
package io.prover.common.v1.transport.api2.orders.request;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.responce.Offer;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's current offer (prices and deadlines) for one order type.
 */
public class GetOfferRequest extends ProverApi2Request<IOffer> {
    private final OrderType type;

    public GetOfferRequest(OkHttpClient httpClient, Session session, OrderType type, INetworkRequestListener<IOffer> listener) {
        super(httpClient, session, RequestType.Get, "/orders/Orders/Offer", listener);
        this.type = type;
        // The enum constant's name is the wire value, so renaming an OrderType constant changes
        // what is sent.
        addParameter("type", type.name());
    }

    @Override
    protected IOffer parse(String body, int code) throws IOException, JSONException {
        return new Offer(type, new JSONObject(body));
    }
}
