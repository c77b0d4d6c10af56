/*
 * Chooses a size from the available list, preferring one equal to the requested size with sides in
 * either order. Otherwise it returns the first size, in CameraAreaComparator order, whose sides
 * both fit within the request's longer side.
 */
package io.prover.cameralib.camera2;

import android.app.Activity;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResolutionSelector {
    public Size selectResolution(Size selected, List<Size> availableSizes) {
        Size found = findResolution(selected, availableSizes);
        if (found != null)
            return found;

        found = getOptimalVideoSize(selected, availableSizes);
        return found;
    }

    public Size flipToScreen(Size size, Size previewSize, Activity activity) {
        // First matches the size's orientation to the preview, then swaps the sides again when the
        // display rotation is 0 or 180 degrees.
        if (size.getOrientation() != previewSize.getOrientation())
            size = size.flip();
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ? size.flip() : size;
    }

    private boolean checkResolutionAvailable(Size selected, List<Size> availableSizes) {
        if (selected == null)
            return false;
        for (Size size : availableSizes) {
            if (selected.equalsIgnoringRotation(size))
                return true;
        }
        return false;
    }

    private Size findResolution(Size selected, List<Size> availableSizes) {
        if (selected == null)
            return null;
        for (Size size : availableSizes) {
            if (selected.equalsIgnoringRotation(size))
                return size;
        }
        return null;
    }

    public Size getOptimalVideoSize(Size current, List<Size> sizes) {
        // Sorts a copy, so the caller's list is not reordered. For example, a current size of
        // 1920x1080 gives maxSide 1920: 3840x2160 is skipped, while 1920x1080 or 1280x720 fit.
        sizes = new ArrayList<>(sizes);
        Collections.sort(sizes, new Size.CameraAreaComparator());
        int maxSide = Math.max(current.width, current.height);
        for (Size size : sizes) {
            if (size.width > maxSide || size.height > maxSide)
                continue;
            return size;
        }
        // When no size fits, the last entry in comparator order is returned.
        return sizes.get(sizes.size() - 1);
    }

}
