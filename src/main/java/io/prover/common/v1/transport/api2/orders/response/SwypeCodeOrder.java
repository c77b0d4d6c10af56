package io.prover.common.v1.transport.api2.orders.response;

import io.prover.common.v1.transport.model.IOffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placed swype code order: the code to follow ("*" and one digit per direction) and the id the
 * file hash is posted on.
 */
public class SwypeCodeOrder {
    public final IOffer offer;
    public final String orderId;
    public final String swypeCode;

    public SwypeCodeOrder(IOffer offer, JSONObject json) throws JSONException {
        this.offer = offer;
        this.orderId = json.getString("order_id");
        this.swypeCode = json.getString("swype_code");
    }
}
