package io.prover.common.enterprise.transport.response;

import io.prover.common.v1.transport.model.Coins;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's balance, from the balance reply ({"balance": micro-PF}).
 */
public class EnterpriseBalance {
    public final Coins coins;

    public EnterpriseBalance(JSONObject json) throws JSONException {
        coins = new Coins(new BigInteger(json.getString("balance")), 6);
    }
}
