/*
 * Classifies dimensions as Landscape only when width exceeds height; square dimensions count as
 * Portrait.
 */
package io.prover.cameralib.camera2;

import android.util.DisplayMetrics;

public enum Orientation {
    Landscape, Portrait;

    public static Orientation screenOrientation(DisplayMetrics metrics) {
        return metrics.widthPixels > metrics.heightPixels ? Landscape : Portrait;
    }

    public static Orientation ofFrame(int width, int height) {
        return width > height ? Landscape : Portrait;
    }
}
