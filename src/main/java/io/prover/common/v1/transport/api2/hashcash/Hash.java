package io.prover.common.v1.transport.api2.hashcash;

/**
 * Digests a proof of work can use: the MessageDigest name and the digest length in bits.
 */
public enum Hash {
    SHA1("SHA-1", 160);

    public final String name;
    public final int bits;

    Hash(String name, int bits) {
        this.name = name;
        this.bits = bits;
    }
}
