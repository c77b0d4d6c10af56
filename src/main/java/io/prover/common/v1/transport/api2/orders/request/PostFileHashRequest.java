/*
 * Sends, on an existing swype code order, the order id, the Base64 of the file hash, whether the
 * swype was confirmed, and an optional geotag. The order is kept so that the parsed FileHashOrder
 * holds it together with the server's confirmed flag, price and balance.
 */
package io.prover.common.v1.transport.api2.orders.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.Base64;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.orders.response.FileHashOrder;
import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a file's hash on a swype code order, saying whether the swype code was followed; the
 * server takes the order's price from the balance.
 */
public class PostFileHashRequest extends ProverApi2Request<FileHashOrder> {
    private final SwypeCodeOrder order;

    public PostFileHashRequest(OkHttpClient httpClient, Session session, SwypeCodeOrder order, byte[] fileHash, boolean swypeConfirmed, GeoTag geoTag, INetworkRequestListener<FileHashOrder> listener) {
        super(httpClient, session, RequestType.Post, "/orders/Orders/FileHash", listener);
        this.order = order;
        addParameter("orderId", order.orderId);
        // The raw hash bytes are Base64-encoded here, so callers pass the digest itself, not a
        // string.
        addParameter("fileHash", Base64.encodeBase64(fileHash));
        // Boolean.toString sends the literal "true" or "false".
        addParameter("swypeConfirmed", Boolean.toString(swypeConfirmed));
        addParameter("geoTag", geoTag == null ? null : geoTag.toJsonServerString());
    }

    @Override
    protected FileHashOrder parse(String body, int code) throws IOException, JSONException {
        return new FileHashOrder(order, new JSONObject(body));
    }
}
