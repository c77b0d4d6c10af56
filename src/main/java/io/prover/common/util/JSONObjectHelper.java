package io.prover.common.util;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes amounts that may not fit a long: written as decimal strings, read from a
 * string or a number.
 */
public class JSONObjectHelper {
    private final JSONObject json;

    public JSONObjectHelper(JSONObject json) {
        this.json = json;
    }

    /**
     * A missing or null key gives null when optional, else a JSONException; so does a value that
     * is not a whole number of zero or more.
     */
    public BigInteger getUnsignedBigInteger(String key, boolean optional) throws JSONException {
        if (json.isNull(key)) {
            if (optional) {
                return null;
            }
            throw new JSONException("No value for " + key);
        }
        String text = json.get(key).toString();
        try {
            BigInteger value = new BigInteger(text);
            if (value.signum() >= 0) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new JSONException("Not an unsigned integer at " + key + ": " + text);
    }

    public void put(String key, BigInteger value) throws JSONException {
        json.put(key, value.toString());
    }
}
