/*
 * Lets callers of an offer get its JSON form, whether it is outdated, time to expire, maximum
 * price, order type, id and fake flag.
 */
package io.prover.common.v1.transport.model;

import io.prover.common.transport.OrderType;

import org.json.JSONException;
import org.json.JSONObject;

public interface IOffer {
    JSONObject toJson() throws JSONException;

    boolean isOutdated();

    long timeToExpire(int side);

    Coins maxPrice();

    OrderType orderType();

    boolean isFake();

    String offerId();
}
