/*
 * Serves a single entry inside a zip archive through a content URI. getUri builds the URI: its
 * path names the archive file, and the entry's path goes in the "file" query parameter. parseEntry
 * reverses this. It resolves the archive through the provider's path strategy and reads the query
 * parameter back into a ZipFileEntry. openFile streams the entry through the pipe from
 * startUnzipPipe, and query reports the entry's name and length.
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

import io.prover.common.v1.zip.ZipFileEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UnzipFileProvider extends FileProvider {

    public static final String SUFFIX = ".unzipProvider";

    private static final String KEY_PATH = "file";

    public static Uri getUri(Context context, File file, String pathInArchive) {
        // The authority is the package name plus SUFFIX, for example
        // com.example.app.unzipProvider, so a matching provider must be declared under that name.
        return getUriForFile(context, context.getPackageName() + SUFFIX, file)
            .buildUpon().appendQueryParameter(KEY_PATH, pathInArchive).build();
    }

    public static ZipFileEntry parseEntry(Uri uri, Context context) throws IOException {
        String authority = uri.getAuthority();
        PathStrategy strategy = getPathStrategy(context, authority);
        return parseEntry(uri, strategy);
    }

    private static ZipFileEntry parseEntry(Uri uri, PathStrategy strategy) throws IOException {
        File file = strategy.getFileForUri(uri);
        // Uri.getQueryParameter returns null when "file" is absent, and that null is passed into
        // ZipFileEntry unchecked.
        String entryFileName = uri.getQueryParameter(KEY_PATH);
        return new ZipFileEntry(file, entryFileName, uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            ZipFileEntry entry = parseEntry(uri, mStrategy);
            return entry.startUnzipPipe();
        } catch (IOException e) {
            Log.e("proverSwypeId", "openFile: ", e);
            // If parsing or starting the pipe fails, the parent handles the URI as an ordinary
            // file URI.
            return super.openFile(uri, mode);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        ZipFileEntry realFile;
        try {
            realFile = parseEntry(uri, mStrategy);
        } catch (IOException e) {
            Log.e("proverSwypeId", "query: ", e);
            // A parse failure yields an empty cursor with the requested columns, or COLUMNS when
            // no projection was given.
            return new MatrixCursor(projection == null ? COLUMNS : projection, 0);
        }

        // Identify the columns we're interested in
        if (projection == null) {
            projection = COLUMNS;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Only DISPLAY_NAME and SIZE are recognised, and i counts the columns kept. For the
        // projection {_id, _display_name}, i ends at 1 and only _display_name survives.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = realFile.getEntryFileName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = realFile.length();
            }
        }

        // Trimming to i keeps the cursor's column count equal to the row's value count.
        cols = copyOf(cols, i);
        values = copyOf(values, i);

        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }


}
