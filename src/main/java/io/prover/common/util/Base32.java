package io.prover.common.util;

/**
 * Base32 with the standard alphabet (RFC 4648): upper-case letters and the digits 2 to 7.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Padding may be left out; bits that do not fill a last byte are dropped. Throws
     * IllegalArgumentException for a character outside the alphabet.
     */
    public static byte[] decode(String base32) {
        int end = base32.length();
        while (end > 0 && base32.charAt(end - 1) == '=') {
            end--;
        }
        byte[] result = new byte[end * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int pos = 0;
        for (int i = 0; i < end; i++) {
            int digit = ALPHABET.indexOf(base32.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Not a Base32 character: " + base32.charAt(i));
            }
            buffer = (buffer << 5) | digit;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[pos++] = (byte) (buffer >> bits);
            }
        }
        return result;
    }
}
