package io.prover.common.util;

import io.prover.common.model.IOpenable;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 of a file's content: the hash that is posted for a recorded video and that the
 * server gives back when the file is checked. Reads the whole file: call it off the main thread.
 */
public class FileHashCalculator {
    private final IOpenable file;

    public FileHashCalculator(IOpenable file) {
        this.file = file;
    }

    public byte[] calculateHash() throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = file.open()) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }
}
