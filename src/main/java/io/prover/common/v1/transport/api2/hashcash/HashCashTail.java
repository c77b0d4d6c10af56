/*
 * Generates successive short byte strings as a counter of base-64 digits in which position 0
 * changes fastest. Each digit is rendered through the Base64 byte table into a reusable buffer
 * whose valid prefix is length bytes long.
 */
package io.prover.common.v1.transport.api2.hashcash;

import io.prover.common.util.Arrays;
import io.prover.common.util.Base64;

public class HashCashTail {
    private final int[] r;

    private final byte[] base64table = Base64.getBase64BytesTable();

    private int length = 1;

    private final byte[] v;
    public HashCashTail(int tailLength) {
        v = new byte[tailLength];
        // Digits start at -1, so the first next() yields digit 0 at position 0 with length 1.
        r = new int[tailLength];
        Arrays.fill(r, -1);
    }

    /**
     * Returns false once the last position would overflow, which ends the sequence.
     */
    public boolean next() {
        return next(0);
    }

    // increments the digit at position n, carrying into the next position on overflow
    private boolean next(int n) {
        r[n]++;
        if (r[n] >= 64) {
            final int i = n+1;
            if (i >= v.length)
                return false;
            // Length grows when a carry first reaches a new position. After 64 calls position 0
            // holds 63, and the 65th call sets both positions to digit 0 with length 2.
            if (length <= i)
                length = i+1;
            r[n] = 0;
            v[n] = base64table[r[n]];
            return next(i);
        }
        v[n] = base64table[r[n]];
        return true;
    }

    @Override
    public String toString() {
        return new String(v, 0, length);
    }

    public byte[] getValue() {
        return v;
    }

    public int getLength() {
        return length;
    }

}
