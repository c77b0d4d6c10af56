/*
 * Maps content URIs to files and back: the URI's first path segment names a configured root folder
 * and the rest is a path under it. attachInfo builds the strategy from the provider's paths xml.
 * There, each files-path, external-path or external-cache-path tag adds a root under its name
 * attribute, optionally narrowed by its path attribute. openFile and getType both resolve through
 * that strategy, while insert, update and delete always throw. Subclasses use mStrategy, COLUMNS
 * and the copyOf helpers.
 */
package io.prover.swypeid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import io.prover.common.util.PathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the app's providers: serves files below the roots named in the provider's
 * "android.support.FILE_PROVIDER_PATHS" xml as content://authority/rootName/relative/path.
 */
public abstract class FileProvider extends ContentProvider {

    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Display name and size columns, for subclasses that answer queries.
     */
    protected static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Null until attachInfo runs; openFile and getType dereference it.
     */
    protected PathStrategy mStrategy;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The strategy is looked up by authority through PackageManager, so the manifest must
        // declare this provider with that authority and the paths meta-data.
        mStrategy = getPathStrategy(context, info.authority);
    }

    /**
     * Builds a fresh strategy on every call by re-reading the xml. It throws
     * IllegalArgumentException for an unknown authority or for a file that lies outside every
     * root.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return getPathStrategy(context, authority).getUriForFile(file);
    }

    /**
     * Reads the roots of the provider with this authority from its paths xml.
     */
    protected static PathStrategy getPathStrategy(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        // A null parser means the provider has no such meta-data entry; try-with-resources closes
        // the parser otherwise.
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_PATHS)) {
            if (in == null) {
                throw new IllegalArgumentException("No " + META_DATA_PATHS + " for " + authority);
            }
            int type;
            // Only start tags count. The enclosing root element's tag maps to no folder and is
            // skipped. For example, a files-path tag with name "videos" and path "v" maps "videos"
            // to the files folder's v subfolder.
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = rootFor(context, in.getName());
                if (base != null) {
                    String path = in.getAttributeValue(null, "path");
                    // A repeated name replaces the earlier root, and a missing name attribute is
                    // stored under a null key.
                    strategy.roots.put(in.getAttributeValue(null, "name"),
                            path == null ? base : new File(base, path));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Parse and read failures surface as the unchecked IllegalArgumentException, keeping
            // the cause.
            throw new IllegalArgumentException("Can't read " + META_DATA_PATHS + " of " + authority, e);
        }
        return strategy;
    }

    /**
     * getExternalCacheDir can return null when shared storage is unavailable; such a tag is then
     * skipped like an unknown one.
     */
    private static File rootFor(Context context, String tag) {
        switch (tag) {
            case "files-path":
                return context.getFilesDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // An unknown root raises IllegalArgumentException, and a path that escapes its root raises
        // SecurityException, rather than FileNotFoundException.
        return ParcelFileDescriptor.open(mStrategy.getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String ext = PathUtil.getFileExt(mStrategy.getFileForUri(uri));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Falls back to the generic binary type when MimeTypeMap knows no type for the extension.
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    /**
     * Keeps the first newLength entries. A newLength larger than the original makes
     * System.arraycopy throw.
     */
    protected static String[] copyOf(String[] original, int newLength) {
        String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    protected static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    /**
     * Maps files to content URIs and back.
     */
    protected interface PathStrategy {
        Uri getUriForFile(File file);

        File getFileForUri(Uri uri);
    }

    /**
     * Roots are added by getPathStrategy after construction.
     */
    private static class SimplePathStrategy implements PathStrategy {
        private final String authority;
        private final Map<String, File> roots = new HashMap<>();

        SimplePathStrategy(String authority) {
            this.authority = authority;
        }

        @Override
        public Uri getUriForFile(File file) {
            // Canonical paths resolve symbolic links and "..", so roots and files are compared by
            // their real locations.
            String path = canonical(file);
            // The root holding the file with the longest path wins.
            Map.Entry<String, File> best = null;
            // For example, with roots a as /d/f and b as /d/f/videos, the file /d/f/videos/x.mp4
            // is inside both, and b is picked because its path is longer.
            for (Map.Entry<String, File> root : roots.entrySet()) {
                String rootPath = canonical(root.getValue());
                if (isInside(path, rootPath)
                        && (best == null || rootPath.length() > canonical(best.getValue()).length())) {
                    best = root;
                }
            }
            if (best == null) {
                throw new IllegalArgumentException("No configured root holds " + path);
            }
            String rootPath = canonical(best.getValue());
            // The +1 skips the separating slash: root /d/f (4 chars) and file /d/f/x give
            // substring(5), which is "x". Math.min makes a file equal to its root give "".
            String relative = path.substring(Math.min(path.length(), rootPath.length() + 1));
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/"))
                    .build();
        }

        @Override
        public File getFileForUri(Uri uri) {
            // The encoded path starts with '/', so the root name runs from index 1 up to the next
            // slash. A URI with no further slash names only the root and resolves to the root
            // itself.
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            String name = Uri.decode(path.substring(1, split < 0 ? path.length() : split));
            File root = roots.get(name);
            if (root == null) {
                throw new IllegalArgumentException("No configured root for " + uri);
            }
            String relative = split < 0 ? "" : Uri.decode(path.substring(split + 1));
            // Canonicalizing after joining collapses "..", so a relative part such as "../x" lands
            // outside the root and the check below throws.
            File file = new File(canonical(new File(root, relative)));
            if (!isInside(file.getPath(), canonical(root))) {
                throw new SecurityException("Resolved path leaves its root: " + uri);
            }
            return file;
        }

        private static boolean isInside(String path, String rootPath) {
            // The added '/' keeps /d/files2 from matching the root /d/files.
            return path.equals(rootPath) || path.startsWith(rootPath + '/');
        }

        /**
         * IOException becomes an unchecked IllegalArgumentException so callers need no checked
         * handling.
         */
        private static String canonical(File file) {
            try {
                return file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Can't resolve " + file, e);
            }
        }
    }
}
