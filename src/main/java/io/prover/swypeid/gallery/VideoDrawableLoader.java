/*
 * Produces a video thumbnail bitmap on a background thread and returns it to a callback on the
 * main thread. For MICRO_KIND it first reads a cached WEBP file from a thumbnails folder beside
 * the videos, and after making a new thumbnail it writes one there. Other kinds always decode a
 * fresh frame. Zipped videos on API 23 and up are read through a media data source over their
 * inner entry.
 */
package io.prover.swypeid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class VideoDrawableLoader extends AsyncTask<Object, Object, Bitmap> {
    private final int kind;
    private final VideoFile file;
    private final Context context;
    private final VideoFile.OnDrawableLoadedCallback callback;

    public VideoDrawableLoader(Context context, VideoFile file, int kind, VideoFile.OnDrawableLoadedCallback callback) {
        this.file = file;
        this.kind = kind;
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            // Micro thumbnails run one at a time on AsyncTask's default serial executor, while
            // other kinds run in parallel on the pool.
            execute();
        } else {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected Bitmap doInBackground(Object... objects) {
        if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            final File thumbFile = getThimbinailFile();
            Bitmap bm = null;
            if (thumbFile.exists()) {
                // A cache file that fails to decode yields null and is rebuilt below.
                bm = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            }

            if (bm == null) {
                bm = createVideoThumbnail();
                if (bm != null) {
                    // Only a newly made thumbnail is written back to the cache folder.
                    saveThumb(bm, thumbFile);
                }
            }
            return bm;
        } else {
            return createVideoThumbnail();
        }
    }

    /**
     * A zipped video is read through its entry, as the archive itself is no video. Its first frame
     * is cut to the micro size, while other kinds keep the whole frame.
     */
    private Bitmap createVideoThumbnail() {
        // Plain files, and every file below API 23, are read by path.
        if (!file.isZipped() || Build.VERSION.SDK_INT < 23) {
            return ThumbnailUtils.createVideoThumbnail(file.file.getPath(), kind);
        }
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame;
            try {
                // The retriever is released in finally, even when setting the source or reading
                // the frame throws.
                retriever.setDataSource(file.getZippedMediaDataSource(context));
                frame = retriever.getFrameAtTime(0);
            } finally {
                retriever.release();
            }
            // Micro kind is cropped and scaled to 96×96, and the option recycles the full frame; a
            // null frame or any other kind passes through unchanged.
            return frame == null || kind != MediaStore.Images.Thumbnails.MICRO_KIND ? frame
                    : ThumbnailUtils.extractThumbnail(frame, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
            // Any failure is logged and gives a null bitmap.
            Log.e("io.prover.", "createVideoThumbnail: ", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread; the callback gets the kind and a bitmap that may be null.
        callback.onVideoFileDrawableLoaded(null, kind, bitmap);
    }


    private void saveThumb(Bitmap bm, File thumbFile) {
        try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            // Quality 80; a write failure is only logged, and the bitmap is still returned to the
            // caller.
            bm.compress(Bitmap.CompressFormat.WEBP, 80, out);
        } catch (IOException e) {
            Log.e("io.prover.", "saveThumb: ", e);
        }
    }

    private File getThimbinailFile() {
        String name = file.file.getName();
        int lastDot = name.lastIndexOf('.');
        // Strips only the last extension, e.g. clip.mp4 becomes clip.webp; a name whose only dot
        // is its first character is kept whole.
        if (lastDot > 0) {
            name = name.substring(0, lastDot);
        }

        name = name + ".webp";
        return new File(getThumbDir(context), name);
    }


    private File getThumbDir(Context context) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                context.getPackageName());

        File thumbsFolder = new File(folder, "thumbnails");
        if (!thumbsFolder.exists()) {
            thumbsFolder.mkdirs();
        }

        // The .nomedia marker keeps the media scanner from indexing the thumbnails.
        File nomedia = new File(thumbsFolder, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e("io.prover.", "getThumbDir: ", e);
            }
        }

        return thumbsFolder;
    }
}
