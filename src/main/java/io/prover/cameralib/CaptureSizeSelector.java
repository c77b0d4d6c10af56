/*
 * Derives a smaller capture resolution from a camera or detector size within a minimum short side
 * and a pixel range. The proportional path first looks for a downscale factor, in half steps, that
 * divides both sides exactly. It then tries a factor that divides only the width, and finally
 * scales straight to bestPixels. The disproportional path pairs divisors of the doubled width and
 * height, keeps the pairs whose aspect and pixel count fit, and returns the one with the lowest
 * score from measureDetectorSizeQuality. Instances only hold the limits, and the helpers are
 * static.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CaptureSizeSelector {
    /**
     * The default landscape aspect window runs from 1 to 2. Portrait sizes use its reciprocal.
     */
    private float minAspect = 1 / 1f;
    private float maxAspect = 2f;
    private final int minSize;
    private final int minPixels;
    private final int maxPixels;
    private final int bestPixels;

    public CaptureSizeSelector(int minSize, int minPixels, int maxPixels, int bestPixels) {
        this.minSize = minSize;
        this.minPixels = minPixels;
        this.maxPixels = maxPixels;
        this.bestPixels = bestPixels;
    }

    /**
     * The downscale factor runs from floor(sqrt(area/minPixels)) down to sqrt(area/maxPixels) in
     * steps of 0.5, which keeps the scaled area roughly within the pixel range. The first factor
     * that divides both sides, leaves a scaled width that is a multiple of 4 and keeps the short
     * side at or above minSize is used. For example, 1920x1080 with minPixels 20000 and maxPixels
     * 80000 starts at factor 10 (sqrt 103.68, floored), and 1920/10 = 192 is a multiple of 4.
     */
    private static Size selectCaptureResolutionByTotalSize(Size size, int minSize, int minPixels, int maxPixels) {
        int sizeArea = size.width * size.height;
        float minSqrt = (float) Math.sqrt((float) sizeArea / maxPixels);
        float scale = (float) Math.floor((float) Math.sqrt((float) sizeArea / minPixels));
        while (scale >= minSqrt) {
            if (size.width % scale == 0
                    && size.height % scale == 0
                    && size.width / scale % 4 == 0
                    && size.smallerDimension() / scale >= minSize) {
                float a = 1 / scale;
                return size.scale(a, a);
            }
            scale -= 0.5f;
        }
        // Null means no factor passed, and the caller moves on to its next strategy.
        return null;
    }

    /**
     * This works like selectCaptureResolutionByTotalSize, but only the width has to divide
     * exactly, so it can succeed where both sides cannot.
     */
    private static Size selectCaptureResolutionByTotalSizeAndWidth(Size size, int minSize, int minPixels, int maxPixels) {
        int sizeArea = size.width * size.height;
        float minSqrt = (float) Math.sqrt((float) sizeArea / maxPixels);
        float scale = (float) Math.floor((float) Math.sqrt((float) sizeArea / minPixels));
        while (scale >= minSqrt) {
            if (size.smallerDimension() / scale >= minSize
                    && size.width % scale == 0
                    && size.width / scale % 4 == 0
            ) {
                float a = 1 / scale;
                return size.scale(a, a);
            }
            scale -= 0.5f;
        }
        return null;
    }

    /**
     * Scales by sqrt(target / area), then truncates so the scaled width is a multiple of 4. For
     * example, 1920x1080 with a target of 100000 gives a factor of 0.2196, so 421.6 becomes 420
     * and the factor becomes 420/1920 = 0.21875.
     */
    public static Size getSimpleResulutionByTotalSize(Size baseResolution, float targetSize) {
        float resolution = (float) Math.sqrt(targetSize / baseResolution.width / baseResolution.height);
        resolution = (float) ((int) (resolution * baseResolution.width / 4) * 4) / baseResolution.width;
        return baseResolution.scale(resolution, resolution);
    }

    /**
     * Collects each i from 2 to sqrt(number) that divides number, together with its cofactor
     * number/i, keeping only values within [minSize, maxSize]. The result is sorted ascending, and
     * 1 and number itself are never included. The buffer holds two entries per i, which is the
     * most the loop can add. For example, divisors(3840, 100, 320) gives 120, 128, 160, 192, 240,
     * 256, 320.
     */
    private static int[] divisors(int number, int minSize, int maxSize) {
        int maxDivisor = (int) Math.sqrt(number);
        int[] divisors = new int[maxDivisor * 2];
        int count = 0;
        for (int i = 2; i <= maxDivisor; i++) {
            if (number % i == 0) {
                if (i >= minSize && i <= maxSize) {
                    divisors[count++] = i;
                }
                int divisor = number / i;
                if (divisor >= minSize && divisor <= maxSize) {
                    divisors[count++] = divisor;
                }
            }
        }
        int[] out = new int[count];
        System.arraycopy(divisors, 0, out, 0, count);
        Arrays.sort(out);
        return out;
    }

    /**
     * Width is sqrt(target / aspectRatio) truncated to a multiple of 4, and height is width times
     * aspectRatio, also truncated to a multiple of 4. For example, a target of 100000 with aspect
     * 0.5625 gives 420x236. baseResolution is only used to set the orientation.
     */
    public static Size getSimpleResulutionByTotalSizeDisproportional(Size baseResolution, float targetSize, float aspectRatio) {
        float w = (int) (Math.sqrt(targetSize / aspectRatio) / 4) * 4;
        float h = (int) (w * aspectRatio / 4) * 4;

        return new Size((int) w, (int) h).toOrientation(baseResolution.getOrientation());
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public Size selectCaptureResolutionProportional(Size detectorSize) {

        Size result = selectCaptureResolutionByTotalSize(detectorSize, this.minSize, this.minPixels, this.maxPixels);
        if (result != null) return result;

        result = selectCaptureResolutionByTotalSizeAndWidth(detectorSize, this.minSize, this.minPixels, this.maxPixels);
        if (result != null) return result;

        result = getSimpleResulutionByTotalSize(detectorSize, this.bestPixels);

        return result;
    }

    public Size selectCaptureResolutionDisproportional(Size size) {
        // A portrait size gets the reciprocal window, 0.5 to 1, because candidate aspects are
        // computed as width over height.
        if (size.height > size.width) return selectCaptureResolutionDisproportional(size, 1 / maxAspect, 1 / minAspect);
        else return selectCaptureResolutionDisproportional(size, minAspect, maxAspect);
    }

    private Size selectCaptureResolutionDisproportional(Size size, float minAspect, float maxAspect) {
        // Dividing the doubled side means each candidate corresponds to a downscale factor that is
        // a multiple of 0.5. Candidate sides are capped at 320.
        int[] widthDivisors = divisors(size.width * 2, this.minSize, 320);
        int[] heightDivisors = divisors(size.height * 2, this.minSize, 320);

        // The window is widened to include the source's own ratio, so a candidate with the
        // source's shape is never rejected for its aspect alone.
        minAspect = Math.min(size.ratio, minAspect);
        maxAspect = Math.max(size.ratio, maxAspect);

        List<Size> out = new ArrayList<>();
        for (int w : widthDivisors) {
            for (int h : heightDivisors) {
                float aspectRatio = (float) w / h;
                int pixels = w * h;
                if (aspectRatio >= minAspect && aspectRatio <= maxAspect) {
                    if (pixels < this.minPixels) continue;
                    if (pixels > this.maxPixels) continue;
                    out.add(new Size(w, h));
                }
            }
        }

        // Null when no divisor pair fits both the aspect window and the pixel range.
        if (out.size() == 0) return null;
        // Sorts by ascending score, so index 0 is the best match. Scores are recomputed on every
        // comparison.
        Collections.sort(out, (size1, size2) -> {
            float quality1 = measureDetectorSizeQuality(size1, size, this.bestPixels);
            float quality2 = measureDetectorSizeQuality(size2, size, this.bestPixels);
            return Float.compare(quality1, quality2);
        });

        return out.get(0);
    }

    /**
     * The base score is the distance from desiredPixels, floored at 1000. It is multiplied by 1.5
     * when the width does not divide the source, again when the height does not, and again when
     * the width is not a multiple of 4. It is then scaled by 1 + 64 times the squared difference
     * of the orientation-free aspects. For example, 160x128 against 1920x1080 with a desired 20000
     * gives 1000, then 1500 because 1080 % 128 is not 0, then about 28240 after the aspect penalty
     * (1.25 against 1.778).
     */
    private static float measureDetectorSizeQuality(Size detectorSize, Size size, int desiredPixels) {
        int area = detectorSize.area();
        int quality = Math.abs(area - desiredPixels);
        if (quality < 1000) quality = 1000;
        if (size.width % detectorSize.width != 0) quality *= 1.5;
        if (size.height % detectorSize.height != 0) quality *= 1.5;
        if (detectorSize.width % 4 != 0) quality *= 1.5;
        float srcAspect = Math.max(size.ratio, 1 / size.ratio);
        float trgAspect = Math.max(detectorSize.ratio, 1 / detectorSize.ratio);
        float aspectDiff = Math.abs(trgAspect - srcAspect);
        return (int) (quality * (1 + aspectDiff * aspectDiff * 64));
    }

    /**
     * Computes the same score as measureDetectorSizeQuality but keeps the intermediate values so
     * toString can print them.
     */
    @SuppressWarnings("unused")
    private static class QualityCalculations {
        private final Size size;
        private final int area;
        private final float aspect;
        private final float aspectDiff;
        private int quality;

        public QualityCalculations(Size detectorSize, Size size, int desiredPixels) {
            this.size = detectorSize;
            area = detectorSize.area();
            quality = Math.abs(area - desiredPixels);
            if (quality < 1000) quality = 1000;
            if (size.width % detectorSize.width != 0) quality *= 1.5;
            if (size.height % detectorSize.height != 0) quality *= 1.5;
            if (detectorSize.width % 4 != 0) quality *= 1.5;
            float srcAspect = Math.max(size.ratio, 1 / size.ratio);
            aspect = Math.max(detectorSize.ratio, 1 / detectorSize.ratio);
            aspectDiff = Math.abs(aspect - srcAspect);
            quality *= (1 + aspectDiff * aspectDiff * 64);
        }

        @Override
        public String toString() {
            return "QualityCalculations{" +
                    "size=" + size +
                    ", area=" + area +
                    ", aspect=" + aspect +
                    ", aspectDiff=" + aspectDiff +
                    ", quality=" + quality +
                    '}';
        }
    }

}
