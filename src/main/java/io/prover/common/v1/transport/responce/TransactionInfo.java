/*
 * Builds a transaction from JSON together with its nested block. A missing key or a value of the
 * wrong type makes the constructor throw JSONException, so no half-filled object is made.
 */
package io.prover.common.v1.transport.responce;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blockchain transaction and the block that holds it.
 */
public class TransactionInfo implements Serializable {
    public final BlockInfo blockInfo;
    public final String transactionHash;

    public TransactionInfo(JSONObject json) throws JSONException {
        blockInfo = new BlockInfo(json.getJSONObject("blockInfo"));
        transactionHash = json.getString("transactionHash");
    }
}
