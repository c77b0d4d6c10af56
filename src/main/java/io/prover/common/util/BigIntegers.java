package io.prover.common.util;

import java.math.BigInteger;

/**
 * BigInteger helpers.
 */
public class BigIntegers {

    /**
     * Reads big-endian bytes as a non-negative number: {0xff} is 255, not -1.
     */
    public static BigInteger fromUnsignedByteArray(byte[] bytes) {
        return new BigInteger(1, bytes);
    }
}
