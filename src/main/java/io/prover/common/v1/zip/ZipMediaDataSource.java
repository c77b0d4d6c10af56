/*
 * Serves random reads by keeping one open entry stream and its offset. Reads at or ahead of the
 * offset skip forward, and reads behind it reopen the entry from zero. Both methods that touch the
 * stream and position are synchronized on the instance, since they share that state.
 */
package io.prover.common.v1.zip;

import android.media.MediaDataSource;
import android.net.Uri;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An entry of a zip archive as a MediaDataSource, so media readers take it without unpacking.
 * A zip entry streams forward only: a read behind the current position opens the entry again.
 */
@RequiresApi(23)
public class ZipMediaDataSource extends MediaDataSource {
    private final ZipFileEntry entry;
    private InputStream in;
    private long position;

    public ZipMediaDataSource(File file, String entryName, Uri uri) throws IOException {
        entry = new ZipFileEntry(file, entryName, uri);
    }

    @Override
    public synchronized int readAt(long at, byte[] buffer, int offset, int size) throws IOException {
        // Reads at or past the uncompressed size report end of data without touching the stream.
        if (at >= entry.length()) {
            return -1;
        }
        if (in == null || at < position) {
            close();
            in = entry.open();
            position = 0;
        }
        while (position < at) {
            long skipped = in.skip(at - position);
            // skip may return 0 before the end, so one byte is read to tell progress from the end
            // of the entry.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return -1;
                }
                skipped = 1;
            }
            position += skipped;
        }
        int total = 0;
        while (total < size) {
            int read = in.read(buffer, offset + total, size - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        position += total;
        // Returns -1 only when nothing was read for a nonempty request; a short read returns the
        // bytes it got.
        return total == 0 && size > 0 ? -1 : total;
    }

    @Override
    public long getSize() {
        return entry.length();
    }

    @Override
    public synchronized void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
