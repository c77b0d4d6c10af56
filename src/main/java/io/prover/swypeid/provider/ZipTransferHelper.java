package io.prover.swypeid.provider;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file while it is being read: the reader gets the read end of a pipe, and a pool thread
 * writes a zip archive holding the file (under its own name) into the other end.
 */
public class ZipTransferHelper {

    public static ParcelFileDescriptor startZippedPipe(File file) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try (InputStream in = new FileInputStream(file);
                 ZipOutputStream out = new ZipOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))) {
                out.putNextEntry(new ZipEntry(file.getName()));
                copy(in, out);
                out.closeEntry();
            } catch (IOException e) {
                Log.e("proverSwypeId", "startZippedPipe: ", e);
                try {
                    pipe[1].close();
                } catch (IOException ignored) {
                }
            }
        });
        return pipe[0];
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
