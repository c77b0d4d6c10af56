package io.prover.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the standard alphabet (RFC 4648), padded, on one line.
 */
public class Base64 {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encodeBase64(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Padding may be left out. Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(String base64) {
        return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
    }

    /**
     * The 64 alphabet characters as ASCII bytes, in digit order; a new array each call.
     */
    public static byte[] getBase64BytesTable() {
        return ALPHABET.getBytes(StandardCharsets.US_ASCII);
    }
}
