/*
 * Builds a photo or video file path in a folder named after the app package under public DCIM,
 * creating the folder if needed but never creating the file itself.
 */
package io.prover.swypeid.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUtil {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static File getOutputMediaFile(int type, Context context, long timestamp, String message) {

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), context.getPackageName());

        // Returns null when the folder is absent and cannot be created, so callers must check the
        // result.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmm").format(new Date(timestamp));
        File mediaFile;
        // Names keep only minute precision, so the same message in the same minute gives the same
        // path; any other type throws.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(dir.getPath() + File.separator + "IMG_"+ timeStamp + message + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(dir.getPath() + File.separator + "V_"+ timeStamp + message + ".mp4");
        } else {
            throw new IllegalArgumentException("Unsupported argument: " + type);
        }

        return mediaFile;
    }
}
