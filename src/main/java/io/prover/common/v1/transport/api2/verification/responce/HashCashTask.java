package io.prover.common.v1.transport.api2.verification.responce;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's proof-of-work challenge: find a tail such that the SHA-1 of the base string and
 * the tail starts with difficulty zero bits.
 */
public class HashCashTask {
    public final String base;
    public final int difficulty;

    public HashCashTask(JSONObject json) throws JSONException {
        base = json.getString("base");
        difficulty = json.getInt("difficulty");
    }
}
