/*
 * Computes Keccak-256 through the MessageDigest interface. Bytes collect in a rate-sized block,
 * and each full block is XORed into a 25-lane state and then permuted. Producing the digest pads
 * the leftover bytes, absorbs them, reads the first 32 bytes of the state and resets. The static
 * permute and its two tables are the shared Keccak-f[1600] permutation.
 */
package io.prover.common.v1.digest;

import java.security.MessageDigest;

/**
 * Keccak hashes as first submitted to the SHA-3 contest: the same sponge as FIPS 202 SHA-3, but
 * padded with 0x01 instead of 0x06, so Keccak-256 and SHA3-256 give different digests.
 */
public class Keccak {

    /**
     * One constant per round, applied by iota; the 24 entries set the number of rounds that
     * permute runs.
     */
    private static final long[] ROUND_CONSTANTS = {
            0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
            0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
            0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
            0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
            0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
            0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
    };

    /**
     * Rotation of lane x + 5y.
     */
    private static final int[] ROTATIONS = {
            0, 1, 62, 28, 27,
            36, 44, 6, 55, 20,
            3, 10, 43, 25, 39,
            41, 45, 15, 21, 8,
            18, 2, 61, 56, 14
    };

    /**
     * Keccak-256: 136-byte blocks, 32-byte digest.
     */
    public static class Digest256 extends MessageDigest {
        /**
         * 136 = 200-byte state − 64-byte capacity, where the capacity is twice the 32-byte digest.
         */
        private static final int RATE = 136;
        private static final int LENGTH = 32;

        /**
         * 25 lanes of 64 bits make up the 1600-bit state.
         */
        private final long[] state = new long[25];
        private final byte[] block = new byte[RATE];
        /**
         * Between calls this stays below RATE, because a full block is absorbed as soon as it
         * fills.
         */
        private int blockLength;

        public Digest256() {
            super("KECCAK-256");
        }

        @Override
        protected int engineGetDigestLength() {
            return LENGTH;
        }

        @Override
        protected void engineUpdate(byte input) {
            block[blockLength++] = input;
            if (blockLength == RATE) {
                absorb();
            }
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            // Bytes are fed one at a time, so a block boundary may fall anywhere inside input.
            for (int i = 0; i < len; i++) {
                engineUpdate(input[offset + i]);
            }
        }

        @Override
        protected byte[] engineDigest() {
            // The tail may still hold bytes from an earlier block, so it is zeroed before padding.
            java.util.Arrays.fill(block, blockLength, RATE, (byte) 0);
            // blockLength is below RATE here. When it is 135, this byte and the final 0x80 share
            // the last position and together make 0x81.
            block[blockLength] ^= 0x01;
            block[RATE - 1] ^= (byte) 0x80;
            // For empty input, this absorbs a single block that holds only padding.
            absorb();
            byte[] digest = new byte[LENGTH];
            for (int i = 0; i < LENGTH; i++) {
                // Digest byte i is byte i % 8 of lane i / 8, little-endian; for example, i = 9
                // takes bits 8–15 of lane 1.
                digest[i] = (byte) (state[i / 8] >>> (8 * (i % 8)));
            }
            // Resetting lets the same object start a new hash.
            engineReset();
            return digest;
        }

        @Override
        protected void engineReset() {
            java.util.Arrays.fill(state, 0);
            blockLength = 0;
        }

        /**
         * XORs the block into the state as little-endian lanes, then permutes.
         */
        private void absorb() {
            for (int i = 0; i < RATE; i++) {
                // For example, block byte 10 goes to lane 1, shifted left by 16 bits.
                state[i / 8] ^= (block[i] & 0xffL) << (8 * (i % 8));
            }
            blockLength = 0;
            permute(state);
        }
    }

    /**
     * Keccak-f[1600]: 24 rounds of theta, rho and pi, chi, iota over lanes indexed x + 5y.
     */
    private static void permute(long[] a) {
        long[] c = new long[5];
        long[] b = new long[25];
        for (long roundConstant : ROUND_CONSTANTS) {
            for (int x = 0; x < 5; x++) {
                // Theta: c[x] is the XOR parity of column x.
                c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                // (x + 4) % 5 gives x − 1 without a negative remainder.
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    a[x + y] ^= d;
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    // Rho rotates each lane; pi moves lane (x, y) to (y, 2x + 3y mod 5). For
                    // example, (1, 0) lands in b[10].
                    b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROTATIONS[x + 5 * y]);
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 25; y += 5) {
                    // Chi reads only from b, so each lane is computed from the row's values before
                    // chi.
                    a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
                }
            }
            a[0] ^= roundConstant;
        }
    }
}
