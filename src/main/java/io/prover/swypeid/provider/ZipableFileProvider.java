/*
 * Shares a file either as it is or as a zip built on the fly, and the only signal is a ".zip"
 * suffix on the URI path. With zipped set, getUriForFile appends ".zip" to the real path. FileInfo
 * strips that suffix again when the suffixed file does not exist on disk, and marks the request as
 * zipped. openFile then streams a zip of the original through ZipTransferHelper. query reports the
 * export name and the original's length, using the same naming rule as getExportFileName.
 */
package io.prover.swypeid.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ZipableFileProvider extends FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file, boolean zipped) {
        if (zipped)
            return getUriForFile(context, authority, new File(file.getAbsolutePath() + ".zip"));
        else
            return getUriForFile(context, authority, file);
    }

    private static String removeExt(String name) {
        // This cuts at the first dot, not the last: "clip.final.mp4" gives "clip", and ".hidden"
        // gives an empty string.
        int i = name.indexOf('.');
        if (i < 0)
            return name;
        else
            return name.substring(0, i);
    }

    public static String getExportFileName(File file, boolean zipped) {
        if (zipped) {
            // For example, "clip.mp4" is exported as "clip.zip".
            return removeExt(file.getName()) + ".zip";
        } else {
            return file.getName();
        }
    }

    public static File parseFile(Context context, Uri uri) {
        PathStrategy strategy = getPathStrategy(context, uri.getAuthority());

        FileInfo fileInfo = new FileInfo(uri, strategy);

        // For a zipped URI, this returns the real file without its ".zip" suffix.
        return fileInfo.originalFile;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        FileInfo fi = new FileInfo(uri, mStrategy);

        // When the original is missing, or the pipe throws, the parent gets the URI unchanged,
        // including the suffixed path.
        if (fi.isZip && fi.originalFile.exists()) {
            try {
                return ZipTransferHelper.startZippedPipe(fi.originalFile);
            } catch (IOException e) {
                Log.e("proverSwypeId", "openFile: ", e);
            }
        }

        return super.openFile(uri, mode);
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        FileInfo fi = new FileInfo(uri, mStrategy);

        // Identify the columns we're interested in
        if (projection == null) {
            projection = COLUMNS;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = fi.getFileName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                // SIZE is the uncompressed original's length, even for a zipped request.
                values[i++] = fi.originalFile.length();
            }
        }

        cols = copyOf(cols, i);
        values = copyOf(values, i);

        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    private static class FileInfo {
        final File originalFile;
        final boolean isZip;

        FileInfo(Uri uri, PathStrategy strategy) {
            {
                File file = strategy.getFileForUri(uri);

                // A ".zip" file that really exists on disk is served as is, not treated as a zip
                // request.
                isZip = file.getName().endsWith(".zip") && !file.exists();

                if (isZip) {
                    String s = file.getAbsolutePath();
                    // Drops the four characters of ".zip": "/d/b.txt.zip" becomes "/d/b.txt".
                    originalFile = new File(s.substring(0, s.length() - 4));
                } else {
                    originalFile = file;
                }
            }
        }

        String getFileName() {
            if (isZip) {
                // For example, an original "b.txt" is named "b.zip".
                return removeExt(originalFile.getName()) + ".zip";
            } else {
                return originalFile.getName();
            }
        }
    }
}
