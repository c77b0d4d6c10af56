package io.prover.common.enterprise.transport.response;

import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.Coins;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an order of one type would cost: the total "price" of the server's offer for it.
 */
public class FeeEstimate {
    public final OrderType orderType;
    public final Coins fee;

    public FeeEstimate(OrderType orderType, JSONObject offer) throws JSONException {
        this.orderType = orderType;
        fee = new Coins(new BigInteger(offer.getString("price")), 6);
    }
}
