/*
 * Wraps one video on disk, either a plain file or a video entry inside a ".zip" archive, and
 * supplies its content Uri, thumbnails, duration, display name and openable readers. The
 * constructors fix the zipped flag, the entry name and the Uri once. The Uri comes from
 * UnzipFileProvider for zipped files and from ZipableFileProvider otherwise, and the Uri-based
 * constructor reverses that choice by looking at the authority. Thumbnails go through BitmapCache
 * and a VideoDrawableLoader task. Durations come from a background DurationRetriever, whose result
 * is kept in timeInMillis for later calls. Equality and hashing use only the File, so two entries
 * of one archive compare equal.
 */
package io.prover.swypeid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.prover.common.model.IOpenable;
import io.prover.common.model.OpenableFile;
import io.prover.common.util.PathUtil;
import io.prover.common.v1.zip.ZipFileEntry;
import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.swypeid.provider.UnzipFileProvider;
import io.prover.swypeid.provider.ZipableFileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VideoFile {

    /**
     * Set from the ".zip" name suffix in the File constructor, from the provider authority in the
     * Uri constructor, and always true in the entry constructor.
     */
    private final boolean zipped;
    /**
     * Null for plain files, and also null for an archive in which findVideoEntry found no video.
     */
    private final String zipEntryName;
    public final File file;
    /**
     * Zero means "not read yet". A failed read also stores 0, so getDuration starts a new read
     * each time until one succeeds.
     */
    private long timeInMillis;

    private final Uri uri;

    public VideoFile(File file, Context context) {

        this.file = file;
        zipped = file.getName().endsWith(".zip");
        if (zipped) {
            // The archive's video is its first entry, in archive order, that findVideoEntry
            // accepts. Without one, getName gives the archive's own name.
            ZipEntry videoEntry = findVideoEntry(file);
            zipEntryName = videoEntry == null ? null : videoEntry.getName();
        } else {
            zipEntryName = null;
        }
        // Must come after zipped and zipEntryName are assigned, because getUri reads both of them.
        uri = getUri(context, false);
    }

    public VideoFile(Context context, Uri uri) throws IOException {
        this.uri = uri;
        // Uris whose authority ends with ".unzipProvider" name an archive entry. Any other
        // authority is parsed as a plain ZipableFileProvider file Uri.
        if (uri.getAuthority().endsWith(".unzipProvider")) {
            ZipFileEntry zipFileEntry = UnzipFileProvider.parseEntry(uri, context);
            this.file = zipFileEntry.getFile();
            this.zipEntryName = zipFileEntry.getEntryName();
            this.zipped = true;
        } else {
            this.file = ZipableFileProvider.parseFile(context, uri);
            this.zipped = false;
            this.zipEntryName = null;
        }
    }

    /**
     * The caller picks the entry, so no archive scan happens here.
     */
    public VideoFile(File file, ZipEntry e, Context context) {
        this.file = file;
        this.zipped = true;
        this.zipEntryName = e.getName();
        uri = getUri(context, false);
    }

    /**
     * Walks the entries in archive order and skips directories and names with no extension. It
     * maps each extension through MimeTypeMap and returns the first entry whose MIME type contains
     * "video", for example "clip.mp4" giving "video/mp4". It returns null when nothing matches or
     * the archive cannot be read; the read error is logged, not thrown.
     */
    public static ZipEntry findVideoEntry(@NonNull File file) {
        // try-with-resources closes the archive on the early return as well.
        try (ZipFile zipFile = new ZipFile(file)){
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) {
                    continue;
                }
                String fileExt = PathUtil.getFileExt(new File(e.getName()));
                if (fileExt.length() == 0) {
                    continue;
                }
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(fileExt);
                if (mimeType != null && mimeType.contains("video")) {
                    return e;
                }
            }
        } catch (IOException e) {
            Log.e("proverSwypeId", "findVideoEntry: ", e);
        }
        return null;
    }


    public boolean isZipped() {
        return zipped;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    /**
     * A zipped file addresses its entry through UnzipFileProvider unless plainProvider is set.
     * Otherwise ZipableFileProvider gets the authority package + ".provider" and the flag
     * plainProvider != zipped. Traced, that flag is true only for a plain file asked with
     * plainProvider; a plain file asked without it, and a zipped file asked with it, both give
     * false.
     */
    public Uri getUri(Context context, boolean plainProvider) {

        if (!plainProvider && zipped) {
            return UnzipFileProvider.getUri(context, file, this.zipEntryName);
        }

        return ZipableFileProvider.getUriForFile(context,
                context.getPackageName() + ".provider",
                file, plainProvider!= zipped);

    }

    /**
     * A cache hit calls back at once, on the caller's thread. A miss runs a VideoDrawableLoader,
     * and its callback reports this file and the requested kind rather than the loader's own
     * arguments.
     */
    public void loadDrawable(Context context,
                             @ThumbnailKind int thumbnailKind,
                             OnDrawableLoadedCallback onDrawableLoadedCallback) {
        String tag = getTag(thumbnailKind);
        Bitmap previous = BitmapCache.getInstance().getBitmapFromMemCache(tag);
        if (previous != null) {
            onDrawableLoadedCallback.onVideoFileDrawableLoaded(this, thumbnailKind, previous);
            return;
        }
        VideoDrawableLoader task =
                new VideoDrawableLoader(context, this, thumbnailKind, (videoFile1, kind, bitmap) -> {
                    // Only non-null MICRO_KIND bitmaps are cached, so every MINI_KIND request
                    // reaches the loader again.
                    if (bitmap != null && thumbnailKind == ThumbnailKind.MICRO_KIND)
                        BitmapCache.getInstance().addBitmapToMemoryCache(tag, bitmap);
                    onDrawableLoadedCallback.onVideoFileDrawableLoaded(this, thumbnailKind, bitmap);
                });
        task.execute();
    }

    /**
     * The cache key is a prefix plus the absolute path. Micro keys use the text of
     * ThumbnailKind.MINI_KIND as the prefix, mini keys use "2", and any other kind uses "3".
     */
    private String getTag(@ThumbnailKind int thumbnailKind) {
        switch (thumbnailKind) {
            case ThumbnailKind.MICRO_KIND: return ThumbnailKind.MINI_KIND + file.getAbsolutePath();
            case ThumbnailKind.MINI_KIND: return "2" + file.getAbsolutePath();
            default: return "3" + file.getAbsolutePath();
        }
    }

    /**
     * Compares only the File; zipEntryName and uri play no part, and hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoFile)) return false;
        VideoFile videoFile = (VideoFile) o;
        return Objects.equals(file, videoFile.file);
    }

    /**
     * A cached non-zero duration is returned at once, on the caller's thread. Otherwise the read
     * runs on the shared thread pool, so it does not queue behind thumbnail tasks started with
     * plain execute().
     */
    public void getDuration(Context context, ReadDurationCallback callback) {
        if (timeInMillis != 0) {
            callback.onGotDuration(this, timeInMillis);
            return;
        }
        DurationRetriever task = new DurationRetriever(context, this, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file);
    }

    @MainThread
    public interface OnDrawableLoadedCallback {
        void onVideoFileDrawableLoaded(VideoFile from, @ThumbnailKind int kind, Bitmap bitmap);
    }

    public interface ReadDurationCallback {
        void onGotDuration(VideoFile videoFile, long videoLength);

    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * For a zipped video this removes the whole archive, not just the entry.
     */
    public void delete() {
        file.delete();
    }

    /**
     * Gives the entry name for zipped videos. For plain files, and for archives with no video
     * entry, it gives the file name.
     */
    public String getName() {
        if (zipEntryName != null) {
            return zipEntryName;
        } else {
            return file.getName();
        }
    }

    /**
     * Zipped videos become a ZipFileEntry carrying the archive, the entry name and the entry Uri.
     * Plain ones become an OpenableFile.
     */
    public IOpenable toOpenableFile(Context context) throws IOException {

        if (isZipped()) {
            Uri uri = getUri(context, false);
            return new ZipFileEntry(this.file, zipEntryName, uri);
        } else {
            return new OpenableFile(this.file);
        }
    }
    /**
     * DurationRetriever calls this only when the SDK level is 23 or higher.
     */
    @RequiresApi(23)
    public ZipMediaDataSource getZippedMediaDataSource(Context context) throws IOException {
        Uri uri = getUri(context, false);
        return new ZipMediaDataSource(this.file, zipEntryName, uri);
    }

    /**
     * Source-retained IntDef that mirrors the MediaStore thumbnail constants, so lint checks the
     * int arguments.
     */
    @IntDef({ThumbnailKind.MINI_KIND, ThumbnailKind.MICRO_KIND})
    @Target({ElementType.LOCAL_VARIABLE,
            ElementType.METHOD,
            ElementType.PARAMETER,
            ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ThumbnailKind {
        int MINI_KIND = MediaStore.Images.Thumbnails.MINI_KIND;
        int MICRO_KIND = MediaStore.Images.Thumbnails.MICRO_KIND;
    }


    /**
     * Reads the duration metadata off the main thread and delivers it on the main thread through
     * onPostExecute.
     */
    private static class DurationRetriever extends AsyncTask<Object, Object, Long> {

        private final Context context;
        private final VideoFile videoFile;
        private final ReadDurationCallback callback;

        public DurationRetriever(Context context, VideoFile videoFile, ReadDurationCallback callback) {

            // Keeps the application context so that a running task does not hold on to the calling
            // screen.
            this.context = context.getApplicationContext();
            this.videoFile = videoFile;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Object... voids) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String time;
                try {
                    // On SDK 23 or higher a zipped video is read through the entry data source.
                    // Below that level, the path handed over for a zipped video is the archive's
                    // own path.
                    if (videoFile.isZipped() && Build.VERSION.SDK_INT >= 23) {
                        retriever.setDataSource(videoFile.getZippedMediaDataSource(context));
                    } else {
                        retriever.setDataSource(videoFile.file.getPath());
                    }
                    time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // extractMetadata throws.
                    retriever.release();
                }
                // A missing duration (null) or non-numeric text throws here and lands in the
                // catch.
                return Long.parseLong(time);
            } catch (Exception e) {
                Log.e("proverSwypeId", "doInBackground: ", e);
                // Failure is reported as 0, the same value that marks "not cached", so the next
                // getDuration retries.
                return 0L;
            }
        }

        @Override
        protected void onPostExecute(Long timeInMillisec) {
            // Runs on the main thread; the stored value serves later getDuration calls.
            videoFile.timeInMillis = timeInMillisec;
            callback.onGotDuration(videoFile, timeInMillisec);
        }
    }
}
