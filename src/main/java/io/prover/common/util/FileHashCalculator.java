package io.prover.common.util;

import io.prover.common.model.IOpenable;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a file's whole content: the hash posted for a recording and compared when a file is
 * checked.
 */
public class FileHashCalculator {
    private final IOpenable openable;

    public FileHashCalculator(IOpenable openable) {
        this.openable = openable;
    }

    public byte[] calculateHash() throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = openable.open()) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }
}
