/*
 * Finds the app's videos in its own folder under the public DCIM directory and returns them newest
 * first. The list comes either directly or through a callback on the main thread after a
 * background scan. Plain .mp4 files are listed as they are. A .zip file is listed only on API 23
 * and up, and only when an inner video entry is found.
 */
package io.prover.swypeid.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

public class GalleryManager {
    private final Context context;
    private final File folder;
    private final Handler foreHandler = new Handler(Looper.getMainLooper());

    public GalleryManager(Context context) {
        // Holds the application context, so the manager keeps no reference to the activity passed
        // in.
        this.context = context.getApplicationContext();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                context.getPackageName());
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public List<VideoFile> listVideoFiles() {
        String[] filesArr = folder.list((dir, filename) -> filename.endsWith(".mp4") | filename.endsWith(".zip"));
        if (filesArr == null || filesArr.length == 0) {
            return new ArrayList<>();
        }
        List<VideoFile> result = new ArrayList<>(filesArr.length);

        for (int i = 0; i < filesArr.length; i++) {
            final File file = new File(folder, filesArr[i]);
            // Empty files are skipped whatever their extension.
            if (file.length() > 0) {
                if (file.getName().endsWith(".mp4")) {
                    result.add(new VideoFile(file, context));
                } else if (Build.VERSION.SDK_INT >= 23 && file.getName().endsWith(".zip")) {
                    ZipEntry videoEntry = VideoFile.findVideoEntry(file);
                    if (videoEntry != null) {
                        result.add(new VideoFile(file, videoEntry, context));
                    }
                }
            }
        }
        // The arguments are swapped to sort by descending modification time, so the newest file
        // comes first.
        Collections.sort(result, (videoFile1, videoFile2) ->
                Long.compare(videoFile2.lastModified(), videoFile1.lastModified()));
        return result;
    }

    public void loadFilesList(OnGotFilesListCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            List<VideoFile> videoFiles = listVideoFiles();
            // Posting to the main looper lets the callback touch views; it runs even when the list
            // is empty.
            foreHandler.post(() -> callback.onGotFiles(videoFiles));
        });

    }


    public interface OnGotFilesListCallback {
        void onGotFiles(List<VideoFile> videoFileList);
    }
}
