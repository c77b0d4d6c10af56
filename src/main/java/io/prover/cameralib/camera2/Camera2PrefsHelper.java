package io.prover.cameralib.camera2;

import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera size lists and the choice of a preview size for a video size.
 */
public class Camera2PrefsHelper {

    /**
     * @return the sizes the camera can record to a MediaRecorder, largest area first; empty when
     * there is no map
     */
    public static List<Size> loadCameraResolutions(StreamConfigurationMap map) {
        List<Size> result = new ArrayList<>();
        android.util.Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
        if (sizes != null) {
            for (android.util.Size size : sizes) {
                result.add(new Size(size));
            }
        }
        Collections.sort(result, new Size.CameraAreaComparator());
        return result;
    }

    /**
     * Orientation is ignored in every comparison. Among the choices whose ratio is within
     * tolerance of aspectOf's, the largest that fits in max wins, else the smallest of them. With
     * no choice of that ratio, the largest that fits in max wins, else the closest ratio.
     */
    public Size chooseOptimalSize(List<Size> choices, Size max, Size aspectOf, float tolerance) {
        final float targetRatio = aspectOf.toLandscape().ratio;
        final Size limit = max.toLandscape();
        List<Size> sorted = new ArrayList<>(choices);
        Collections.sort(sorted, new Size.CameraAreaComparator());

        Size fitting = null, smallestOfRatio = null, fittingAnyRatio = null;
        for (Size choice : sorted) {
            Size landscape = choice.toLandscape();
            boolean fits = landscape.width <= limit.width && landscape.height <= limit.height;
            if (Math.abs(landscape.ratio - targetRatio) <= tolerance) {
                if (fits && fitting == null) fitting = choice;
                smallestOfRatio = choice;
            }
            if (fits && fittingAnyRatio == null) fittingAnyRatio = choice;
        }
        if (fitting != null) return fitting;
        if (smallestOfRatio != null) return smallestOfRatio;
        if (fittingAnyRatio != null) return fittingAnyRatio;

        Size closest = null;
        for (Size choice : sorted) {
            if (closest == null || Math.abs(choice.toLandscape().ratio - targetRatio) < Math.abs(closest.toLandscape().ratio - targetRatio))
                closest = choice;
        }
        return closest;
    }
}
