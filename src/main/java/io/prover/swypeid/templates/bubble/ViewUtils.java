package io.prover.swypeid.templates.bubble;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public class ViewUtils {
    /**
     * Tints the drawable; it is mutated first, so other drawables from the same resource keep
     * their colour.
     */
    public static void updateDrawableColor(@Nullable Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }
}
