/*
 * Wraps a java.io.File as IOpenable; each open() call returns a new FileInputStream positioned at
 * the start.
 */
package io.prover.common.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A plain file as IOpenable.
 */
public class OpenableFile implements IOpenable {

    private final File file;

    public OpenableFile(File file) {
        this.file = file;
    }

    @Override
    public InputStream open() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long length() {
        // File.length() returns 0 for a missing file instead of throwing.
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }
}
