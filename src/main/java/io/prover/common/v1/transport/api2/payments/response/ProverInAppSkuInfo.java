/*
 * Reads one in-app purchase item from JSON. Its id and amount are required, so a reply lacking
 * either throws JSONException, while a missing discount counts as 0.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProverInAppSkuInfo implements IProverInAppSkuInfo {
    private final String id;
    private final double amount;
    private final double discount;

    public ProverInAppSkuInfo(JSONObject json) throws JSONException {
        id = json.getString("id");
        amount = json.getDouble("amount");
        discount = json.optDouble("discount", 0);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getDiscount() {
        return discount;
    }

    @Override
    public double getDoubleAmount() {
        return amount;
    }
}
