package io.prover.common.v1.transport.api2.orders.response;

import io.prover.common.v1.transport.model.Coins;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a file hash posted on an order: whether it is registered as
 * swype-confirmed, the price taken and the balance left.
 */
public class FileHashOrder {
    public final SwypeCodeOrder order;
    public final boolean confirmed;
    public final Coins price;
    public final Coins balance;

    public FileHashOrder(SwypeCodeOrder order, JSONObject json) throws JSONException {
        this.order = order;
        confirmed = json.getBoolean("confirmed");
        price = new Coins(new BigInteger(json.getString("price")), 6);
        balance = new Coins(new BigInteger(json.getString("balance")), 6);
    }
}
