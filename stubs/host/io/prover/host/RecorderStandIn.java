// Stand-in for the phone's video encoder behind android.media.MediaRecorder (not rebuilt: a
// device). Robolectric's MediaRecorder fake keeps the settings but writes nothing; this shadow also
// creates the output file on start(), beginning with an MP4 'ftyp' box, and on stop() adds a 'free'
// box with the recording's start time and length (ms), so each recording leaves its own file. As
// on a phone, stop() when not recording throws IllegalStateException and writes nothing.
// install() registers the phone's H.264 encoder, which the recorder settings are
// chosen from.
package io.prover.host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class RecorderStandIn extends ShadowMediaRecorder {
    private long startMs;

    /** Registers an H.264 encoder (High profile, level 4.1: up to 1920x1080 at 30 fps). */
    public static void install() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startMs = System.currentTimeMillis();
        ByteBuffer ftyp = ByteBuffer.allocate(24);
        ftyp.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .put("isommp42".getBytes(StandardCharsets.US_ASCII));
        write(ftyp, false);
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop() while not recording");
        }
        super.stop();
        ByteBuffer free = ByteBuffer.allocate(24);
        free.putInt(24).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(startMs)
                .putLong(System.currentTimeMillis() - startMs);
        write(free, true);
    }

    private void write(ByteBuffer box, boolean append) {
        try (FileOutputStream out = new FileOutputStream(getOutputPath(), append)) {
            out.write(box.array());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + getOutputPath(), e);
        }
    }
}
