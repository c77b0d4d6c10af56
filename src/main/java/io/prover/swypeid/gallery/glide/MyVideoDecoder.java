/*
 * Decodes one still frame from a video that is read through a ZipMediaDataSource, for Glide to
 * load. The factory returns an anonymous ResourceDecoder that opens a fresh MediaMetadataRetriever
 * for each decode, picks a frame according to the request options, and hands the bitmap to Glide
 * as a pooled BitmapResource. The API 23 requirement follows from
 * MediaMetadataRetriever.setDataSource taking a MediaDataSource.
 */
package io.prover.swypeid.gallery.glide;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import io.prover.common.v1.zip.ZipMediaDataSource;

import java.io.IOException;

/**
 * Video frame decoders for sources Glide's own VideoDecoder does not take. They honour Glide's
 * VideoDecoder.TARGET_FRAME and FRAME_OPTION request options.
 */
public class MyVideoDecoder {

    /**
     * A frame of a video stored inside a zip archive.
     */
    @RequiresApi(23)
    public static ResourceDecoder<ZipMediaDataSource, Bitmap> zipMediaDataSource(BitmapPool bitmapPool) {
        return new ResourceDecoder<ZipMediaDataSource, Bitmap>() {
            @Override
            public boolean handles(@NonNull ZipMediaDataSource source, @NonNull Options options) {
                // Accepts every source whatever the options, so Glide never skips this decoder for
                // a zip source.
                return true;
            }

            @Override
            public Resource<Bitmap> decode(@NonNull ZipMediaDataSource source, int width, int height,
                                           @NonNull Options options) throws IOException {
                Long frameTimeMicros = options.get(VideoDecoder.TARGET_FRAME);
                Integer frameOption = options.get(VideoDecoder.FRAME_OPTION);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame;
                try {
                    retriever.setDataSource(source);
                    // Frame choice: with no target time, or with DEFAULT_FRAME, the retriever
                    // picks a frame itself. A time without a frame option uses the single-argument
                    // overload. With both, for example 2000000 µs and OPTION_CLOSEST, it takes the
                    // frame nearest 2 s.
                    if (frameTimeMicros == null || frameTimeMicros == VideoDecoder.DEFAULT_FRAME) {
                        frame = retriever.getFrameAtTime();
                    } else if (frameOption == null) {
                        frame = retriever.getFrameAtTime(frameTimeMicros);
                    } else {
                        frame = retriever.getFrameAtTime(frameTimeMicros, frameOption);
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Can't read a video frame", e);
                } finally {
                    // Released in finally so the retriever's native resources are freed whether
                    // the frame was read or not.
                    retriever.release();
                }
                // If the retriever returned no frame, Glide's obtain gives null for a null bitmap,
                // which Glide takes as a failed decode.
                return BitmapResource.obtain(frame, bitmapPool);
            }
        };
    }
}
