package io.prover.common.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * File content that can be read (more than once) without knowing where it is stored: a plain
 * file, or an entry inside an archive.
 */
public interface IOpenable {
    /**
     * A new stream from the first byte; the caller closes it.
     */
    InputStream open() throws IOException;

    /**
     * Size of the content in bytes.
     */
    long length();

    /**
     * The file name, without folders.
     */
    String getName();
}
