/*
 * Picks a free file path, trying numbered variants of the name when the given one is taken.
 */
package io.prover.cameralib.util;

import android.util.Log;

import java.io.File;

public class FileUtil {
    public static File findSuitableFileName(File file) {
        if (canUse(file))
            return file;

        String path = file.getParent();
        String fileName = file.getName();

        // The first dot splits the name, so "clip.v1.mp4" gives candidates like "clip_0.v1.mp4". A
        // name with no dot gets no extension.
        int ix = fileName.indexOf('.');
        String ext;
        if (ix >= 0) {
            ext = fileName.substring(ix);
            fileName = fileName.substring(0, ix);
        } else {
            ext = "";
        }

        // Counts up from 0 with no upper bound and returns the first candidate that canUse
        // accepts.
        for (int i = 0; ; ++i) {
            File f = new File(path, fileName + "_" + i + ext);
            if (canUse(f)) {
                return f;
            }
        }
    }

    private static boolean canUse(File file) {
        if (!file.exists())
            return true;
        // an empty file older than about a day is treated as a leftover and removed
        if (file.length() == 0) {
            // 86600000 ms is 24 h 3 min 20 s.
            if (System.currentTimeMillis() - file.lastModified() > 86600000L) {
                Log.d("video recorder", "delete file: " + file.getAbsolutePath());
                file.delete();
                return true;
            }
        }
        return false;
    }
}
