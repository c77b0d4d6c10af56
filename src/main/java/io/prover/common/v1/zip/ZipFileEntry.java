package io.prover.common.v1.zip;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.prover.common.model.IOpenable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One entry of a zip archive, read without unpacking the archive to disk. The URI is the one the
 * entry is served under (used in messages).
 */
public class ZipFileEntry implements IOpenable {
    private final File file;
    private final String entryName;
    private final Uri uri;
    private final long length;

    public ZipFileEntry(File file, String entryName, Uri uri) throws IOException {
        this.file = file;
        this.entryName = entryName;
        this.uri = uri;
        if (entryName == null) {
            throw new FileNotFoundException("No entry named in " + uri);
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException("No entry " + entryName + " in " + uri);
            }
            length = entry.getSize();
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * The entry's path inside the archive.
     */
    public String getEntryName() {
        return entryName;
    }

    /**
     * The entry's name without its folders inside the archive.
     */
    public String getEntryFileName() {
        return new File(entryName).getName();
    }

    @Override
    public String getName() {
        return getEntryFileName();
    }

    /**
     * Uncompressed size of the entry.
     */
    @Override
    public long length() {
        return length;
    }

    /**
     * The entry's content; closing the stream closes the archive.
     */
    @Override
    public InputStream open() throws IOException {
        ZipFile zipFile = new ZipFile(file);
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null) {
            zipFile.close();
            throw new FileNotFoundException("No entry " + entryName + " in " + uri);
        }
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zipFile.close();
                }
            }
        };
    }

    /**
     * The read end of a pipe that a pool thread fills with the entry's content.
     */
    public ParcelFileDescriptor startUnzipPipe() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
                 InputStream in = open()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e("proverSwypeId", "startUnzipPipe: ", e);
            }
        });
        return pipe[0];
    }

    public ZipMediaDataSource getZipMediaDatasource() throws IOException {
        return new ZipMediaDataSource(file, entryName, uri);
    }
}
