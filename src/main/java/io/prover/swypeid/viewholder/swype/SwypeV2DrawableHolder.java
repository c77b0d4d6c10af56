/*
 * Loads the swipe UI drawables once from resources, each bounded to its intrinsic size, so the
 * animators can share them. Most are exposed as fields and shared by every user. The
 * target-disappear drawable is handed out as a fresh copy on each getTargetDisappearDr call, so
 * each target animates on its own.
 */
package io.prover.swypeid.viewholder.swype;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import io.prover.swypeidlib.R;

public class SwypeV2DrawableHolder {
    public final VectorDrawable centerDrawable;
    public final AnimatedVectorDrawable centerDisappearDr;
    public final AnimatedVectorDrawable targetAppearDr;
    private final AnimatedVectorDrawableCompat targetDisappearDr;
    public final AnimatedVectorDrawable targetFillDr;
    public final VectorDrawable arrowV1Dr;
    public final Context context;

    public SwypeV2DrawableHolder(Context context) {
        this.context = context;
        centerDrawable = loadDrawable(context, R.drawable.ic_swype_v2_center);
        centerDisappearDr = loadDrawable(context, R.drawable.ic_swype_v2_center_disappear);
        targetAppearDr = loadDrawable(context, R.drawable.ic_swype_v2_target_appear);
        // On API 24 and later, the compat drawable is loaded once and later copied through its
        // constant state. Below that, the field stays null and each request loads a new one.
        targetDisappearDr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? loadDrawableVectorCompat(context, R.drawable.ic_swype_v2_target_disappear)
                : null;
        targetFillDr = loadDrawable(context, R.drawable.ic_swype_v2_target_fill);
        arrowV1Dr = loadDrawable(context, R.drawable.ic_swype_v2_arr_v1);
    }

    protected static <T extends Drawable> T loadDrawable(Context context, int resId) {
        // Unchecked cast: the caller's target type decides T, so a resource of another type fails
        // with a ClassCastException at the assignment.
        final T result = (T) context.getDrawable(resId);
        // Bounds are set here so callers can draw without sizing the drawable.
        result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        return result;
    }

    protected static AnimatedVectorDrawableCompat loadDrawableVectorCompat(Context context, int resId) {
        final AnimatedVectorDrawableCompat result = AnimatedVectorDrawableCompat.create(context, resId);
        result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        return result;
    }

    public AnimatedVectorDrawableCompat getTargetDisappearDr() {
        return targetDisappearDr != null
                ? (AnimatedVectorDrawableCompat) targetDisappearDr.getConstantState().newDrawable().mutate()
                : loadDrawableVectorCompat(this.context, R.drawable.ic_swype_v2_target_disappear);
    }
}
