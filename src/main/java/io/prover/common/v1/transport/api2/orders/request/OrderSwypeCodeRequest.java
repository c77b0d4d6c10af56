/*
 * Orders a swype code against an offer, sending the offer's id and an optional geotag. The offer
 * is kept so that the parsed SwypeCodeOrder refers back to it, and it is what postFileHash later
 * works from.
 */
package io.prover.common.v1.transport.api2.orders.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;
import io.prover.common.v1.transport.model.IOffer;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders a swype code on an offer; the server refuses it when the balance does not cover the
 * offer's price.
 */
public class OrderSwypeCodeRequest extends ProverApi2Request<SwypeCodeOrder> {
    private final IOffer offer;

    public OrderSwypeCodeRequest(OkHttpClient httpClient, Session session, IOffer offer, GeoTag geoTag, INetworkRequestListener<SwypeCodeOrder> listener) {
        super(httpClient, session, RequestType.Post, "/orders/Orders/SwypeCode", listener);
        this.offer = offer;
        addParameter("offerId", offer.offerId());
        // Without a geotag, null is passed as the value; what addParameter does with null is left
        // to it.
        addParameter("geoTag", geoTag == null ? null : geoTag.toJsonServerString());
    }

    @Override
    protected SwypeCodeOrder parse(String body, int code) throws IOException, JSONException {
        return new SwypeCodeOrder(offer, new JSONObject(body));
    }
}
