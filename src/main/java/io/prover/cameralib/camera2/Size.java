package io.prover.cameralib.camera2;

import android.content.SharedPreferences;

import java.util.Comparator;
import java.util.List;

/**
 * Immutable width and height, with ratio = width / height. Equal sizes are equal only in the same
 * orientation; equalsIgnoringRotation also matches the flipped size.
 */
public class Size {
    public final int width;
    public final int height;
    public final float ratio;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
        this.ratio = height == 0 ? 0 : (float) width / height;
    }

    public Size(android.util.Size size) {
        this(size.getWidth(), size.getHeight());
    }

    public static Size FullHD() {
        return new Size(1920, 1080);
    }

    /**
     * @return the stored size, or null when either key is absent
     */
    public static Size fromPreferences(SharedPreferences prefs, String keyX, String keyY) {
        if (!prefs.contains(keyX) || !prefs.contains(keyY))
            return null;
        return new Size(prefs.getInt(keyX, 0), prefs.getInt(keyY, 0));
    }

    public void saveToPreferences(SharedPreferences.Editor editor, String keyX, String keyY) {
        editor.putInt(keyX, width).putInt(keyY, height);
    }

    /**
     * The orientation most sizes of the list have; Landscape for an empty list or a tie.
     */
    public static Orientation listOrientation(List<Size> sizes) {
        int portrait = 0;
        for (Size size : sizes) {
            if (size.getOrientation() == Orientation.Portrait) portrait++;
        }
        return portrait * 2 > sizes.size() ? Orientation.Portrait : Orientation.Landscape;
    }

    public int area() {
        return width * height;
    }

    public Orientation getOrientation() {
        return Orientation.ofFrame(width, height);
    }

    public Size flip() {
        return new Size(height, width);
    }

    public Size toOrientation(Orientation orientation) {
        return getOrientation() == orientation ? this : flip();
    }

    public Size toLandscape() {
        return toOrientation(Orientation.Landscape);
    }

    /**
     * Each side is multiplied and truncated, e.g. 1920x1080 scaled by 0.1 gives 192x108.
     */
    public Size scale(float scaleX, float scaleY) {
        return new Size((int) (width * scaleX), (int) (height * scaleY));
    }

    public int smallerDimension() {
        return Math.min(width, height);
    }

    public int largerDimension() {
        return Math.max(width, height);
    }

    public boolean equalsIgnoringRotation(Size other) {
        return other != null && (equals(other) || (width == other.height && height == other.width));
    }

    public android.util.Size toUtilSize() {
        return new android.util.Size(width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /**
     * Largest area first.
     */
    public static class CameraAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            return Integer.compare(o2.area(), o1.area());
        }
    }

    /**
     * Closest ratio to the target first; among equal ratios, the largest area first.
     */
    public static class CameraSizeRatioComparator implements Comparator<Size> {
        private final float targetRatio;

        public CameraSizeRatioComparator(float targetRatio) {
            this.targetRatio = targetRatio;
        }

        @Override
        public int compare(Size o1, Size o2) {
            int result = Float.compare(Math.abs(o1.ratio - targetRatio), Math.abs(o2.ratio - targetRatio));
            return result != 0 ? result : Integer.compare(o2.area(), o1.area());
        }
    }
}
