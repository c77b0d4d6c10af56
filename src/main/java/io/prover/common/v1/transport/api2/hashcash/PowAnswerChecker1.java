package io.prover.common.v1.transport.api2.hashcash;

/**
 * Accepts a digest whose first difficulty bits, from the first byte's high bit on, are zero.
 */
public class PowAnswerChecker1 implements IPowAnswerChecker {
    private final int difficulty;

    public PowAnswerChecker1(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isGood(byte[] digest) {
        if (difficulty > digest.length * 8) {
            return false;
        }
        int fullBytes = difficulty / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (digest[i] != 0) {
                return false;
            }
        }
        int restBits = difficulty % 8;
        return restBits == 0 || (digest[fullBytes] & 0xFF) >> (8 - restBits) == 0;
    }
}
