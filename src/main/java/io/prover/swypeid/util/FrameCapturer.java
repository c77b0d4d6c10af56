/*
 * Saves camera frames as PNG files in a ProverCapture folder under public DCIM. The bitmap is
 * built on the caller's thread. Compressing and writing run on a background thread started in the
 * constructor, so captures are written one at a time in posting order. quit stops that thread, and
 * frames posted afterwards are not saved.
 */
package io.prover.swypeid.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.prover.cameralib.gl.IVideoFrame;
import io.prover.common.model.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FrameCapturer {

    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ProverCapture");
    private final HandlerThread thread;
    private final Handler bgHandler;
    private final ILogger logger;

    public FrameCapturer(ILogger logger) {
        this.logger = logger;
        thread = new HandlerThread("FrameCaptureThread");
        thread.start();
        bgHandler = new Handler(thread.getLooper());
        if(!folder.exists())
            folder.mkdirs();
    }

    public void captureFrame(IVideoFrame frame) {
        // The bitmap and timestamp are taken before posting, so the background task does not use
        // the frame object.
        Bitmap frameBitmap = frame.createBitmap();
        long timestampFps = frame.getTimestamp();
        bgHandler.post(() -> saveFrame(frameBitmap, timestampFps));
    }

    private void saveFrame(Bitmap bitmap, long timestampFps) {

        long start = System.currentTimeMillis();
        // The file name comes from the wall clock at save time, with millisecond precision, not
        // from the frame timestamp.
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss_SSS", Locale.US).format(new Date(start));

        String fileName = "CAP_" + timeStamp + ".png";
        File file = new File(folder, fileName);

        try(FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 1, out);
        } catch (IOException e) {
            Log.e("io.prover.", "saveFrame: ", e);
        }
        long end = System.currentTimeMillis();
        if(logger != null) {
            String log = String.format(Locale.US, "Captured frame, %dx%d, took %d ms", bitmap.getWidth(), bitmap.getHeight(), end-start);
            logger.addToScreenLog(log, 0);
        }
    }

    public void quit() {
        thread.quitSafely();
    }
}
