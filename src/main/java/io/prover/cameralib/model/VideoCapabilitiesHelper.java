/*
 * Reads the device's regular codec list once and keeps the video encoders whose MIME types mention
 * avc or hevc. It then answers recording questions from their capabilities. getEncodersFor picks
 * codecs for a size and frame rate. getAchievableFrameRate reports the highest frame rate a codec
 * can reach at a size. getBitrateFor scales a bitrate from the pixel count and clamps it to the
 * range the encoders advertise. The lists are built in the constructor and never modified
 * afterwards, so the queries need no particular call order.
 */
package io.prover.cameralib.model;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;

import io.prover.cameralib.camera2.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Decide if we could use AVC for video record according to HW codec capabilities */
public class VideoCapabilitiesHelper {
    private volatile boolean canUseHevc = false;
    private final List<MediaCodecInfo> avc;
    private final List<MediaCodecInfo> hevc;
    private final List<MediaCodecInfo> encoders;

    public VideoCapabilitiesHelper() {
        // REGULAR_CODECS limits the list to codecs usable for normal buffer-to-buffer encoding or
        // decoding.
        MediaCodecInfo[] mediaCodecInfos=new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        avc = filterEncoderByType("avc", mediaCodecInfos);
        hevc = filterEncoderByType("hevc", mediaCodecInfos);
        List<MediaCodecInfo> all=new ArrayList<>();
        all.addAll(avc);
        all.addAll(hevc);
        // avc entries come first, then hevc. An encoder that supports both types appears in both
        // lists and therefore twice here.
        encoders=Collections.unmodifiableList(all);
    }

    public void setCanUseHevc(boolean canUseHevc) {
        this.canUseHevc = canUseHevc;
    }

    private static List<MediaCodecInfo> filterEncoderByType(String typeName, MediaCodecInfo[] mediaCodecInfos) {
        List<MediaCodecInfo> list = new ArrayList<>();
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            if (!codecInfo.isEncoder()) continue;
            for (String type : codecInfo.getSupportedTypes()) {
                // Matching is by substring, so "video/avc" matches "avc" and "video/hevc" matches
                // "hevc". The break adds each codec at most once per list.
                if (type.contains("video") && type.toLowerCase().contains(typeName)) {
                    list.add(codecInfo);
                    break;
                }
            }
        }
        return list;
    }

    /** Return maximum frame-rate for the given codec and the given size combination. */
    public double getAchievableFrameRate(int codec, Size size) {
        // The HEVC constant in MediaRecorder.VideoEncoder only exists from API 24, hence the
        // version guard. Any other codec, or HEVC on older devices, yields 0.
        if (codec == MediaRecorder.VideoEncoder.H264) {
            return getAchievableFrameRate(avc, size);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            if (codec == MediaRecorder.VideoEncoder.HEVC)
                return getAchievableFrameRate(hevc, size);
        }
        return 0;
    }

    /** return array of codecs recommended for video recording, most preferred first */
    public int[] getEncodersFor(Size size, double frameRate) {
        List<Integer> codecs = new ArrayList<>();
        size = size.toLandscape();
        // Only AVC is checked, so the array is either {H264} or empty.
        if (isSupportResolution(avc, size, frameRate)) {
            codecs.add(MediaRecorder.VideoEncoder.H264);
        }
        int[] list = new int[codecs.size()];
        for (int i = 0; i < codecs.size(); i++) list[i] = codecs.get(i);
        return list;
    }

    public boolean isSupportResolution(Size size, double frameRate) {
        return isSupportResolution(encoders, size, frameRate);
    }

    private boolean isSupportResolution(List<MediaCodecInfo> codecInfos, Size size, double frameRate) {
        // Shortcut: widths up to 1920 pass for the avc and combined lists without querying
        // capabilities, even if the list is empty. For example, 1920x1080 at any rate returns
        // true, while 3840x2160 needs an encoder that reports support.
        if (size.width <= 1920 && (codecInfos == avc || codecInfos == encoders)) {
            return true;
        }
        for (MediaCodecInfo codecInfo : codecInfos) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.contains("video")) {
                    VideoCapabilities capabilities = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                    if (capabilities.areSizeAndRateSupported(size.width, size.height, frameRate)) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            Range<Double> range = capabilities.getAchievableFrameRatesFor(size.width, size.height);
                            // From API 23 a codec must also be able to reach the requested rate in
                            // practice. A null range, or an upper bound below frameRate, moves on
                            // to the codec's next type.
                            if (range == null || !(range.getUpper() >= frameRate)) continue;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private double getAchievableFrameRate(List<MediaCodecInfo> infoList, Size size) {
        // getAchievableFrameRatesFor needs API 23, so older devices get a fixed 30. Otherwise the
        // result is the highest upper bound among encoders that support the size, or 0 if none
        // does.
        if (Build.VERSION.SDK_INT < 23) return 30;
        double result = 0;
        for (MediaCodecInfo codecInfo : infoList) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.contains("video")) {
                    VideoCapabilities capabilities = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                    if (capabilities.isSizeSupported(size.width, size.height)) {
                        Range<Double> range = capabilities.getAchievableFrameRatesFor(size.width, size.height);
                        if (range != null) result = Math.max(result, range.getUpper());
                    }
                }
            }
        }
        return result;
    }

    /** Return recommended bitrate for the given codec and size combination */
    public int getBitrateFor(int videoCodec, Size size) {
        // Example: 1920x1080 is 2,073,600 pixels, giving a base of 6,220,800. For HEVC the
        // compound assignment truncates 0.75 times that back to an int, giving 4,665,600.
        int result = getBaseBitrateFor(size);
        List<MediaCodecInfo> infoList = avc;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            if (videoCodec == MediaRecorder.VideoEncoder.HEVC) {
                result *= 0.75;
                infoList = hevc;
            }
        }
        // The result is clamped into the union of the chosen encoders' bitrate ranges.
        Range<Integer> range = bitrateRateRange(infoList);
        if (result < range.getLower()) {
            result = range.getLower();
        } else if (result > range.getUpper()) {
            result = range.getUpper();
        }
        return result;
    }

    /**
     * Builds the union as the smallest lower bound and the largest upper bound over all video
     * types of the listed encoders.
     */
    private Range<Integer> bitrateRateRange(List<MediaCodecInfo> infoList) {
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (MediaCodecInfo codecInfo : infoList) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.contains("video")) {
                    VideoCapabilities capabilities = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                    Range<Integer> range = capabilities.getBitrateRange();
                    if (range != null) {
                        if (range.getLower() < min) min = range.getLower();
                        if (range.getUpper() > max) max = range.getUpper();
                    }
                }
            }
        }
        // If no encoder reports a range, min stays Integer.MAX_VALUE and max stays 0. The Range
        // constructor then throws IllegalArgumentException because lower exceeds upper.
        return new Range<>(min, max);
    }

    private int getBaseBitrateFor(Size size) {
        // Examples: 320x240 (76,800 px) gives 460,800. 480x480 (230,400 px) gives 829,440. 640x480
        // (307,200 px) gives 921,600. 3840x2160 (8,294,400 px) gives 18,247,680.
        int pixels = size.area();
        // bits per pixel decrease as the frame area grows
        if (pixels < 200_000) return pixels * 6;
        if (pixels < 300_000) return (int) (pixels * 3.6);
        if (pixels < 2_500_000) return pixels * 3;
        return (int) (pixels * 2.2);
    }
}
