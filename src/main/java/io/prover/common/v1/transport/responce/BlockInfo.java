package io.prover.common.v1.transport.responce;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A block of the blockchain, as the server names it.
 */
public class BlockInfo implements Serializable {
    /**
     * In seconds since the epoch.
     */
    public final long blockTimestamp;
    public final int blockHeight;

    public BlockInfo(JSONObject json) throws JSONException {
        blockTimestamp = json.getLong("blockTimestamp");
        blockHeight = json.getInt("blockHeight");
    }
}
