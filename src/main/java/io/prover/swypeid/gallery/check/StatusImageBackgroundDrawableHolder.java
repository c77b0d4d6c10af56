/*
 * Holds an animated vector drawable and fades the fill colour of its path named "circle" to a
 * colour picked by verification status. Each animateToStatus cancels any running fade and animates
 * from the path's current colour over 500 ms, invalidating the drawable on every frame.
 */
package io.prover.swypeid.gallery.check;

import android.animation.ValueAnimator;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.vectordrawable.graphics.drawable.MyAnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.MyVectorDrawableCompat;

import io.prover.swypeid.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class StatusImageBackgroundDrawableHolder {

    /**
     * Indexed by Status value, 0 to 3. GOT_MONTAGE and ERROR share one colour, and an index
     * outside 0–3 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] COLORS = {0xFFE6E6E6, 0xFF7ED321, 0xFFF8E71C, 0xFFF8E71C};

    @IntDef({Status.CHECKING, Status.ALL_OK, Status.GOT_MONTAGE, Status.ERROR})

    @Target({ElementType.LOCAL_VARIABLE,
            ElementType.METHOD,
            ElementType.PARAMETER,
            ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        int CHECKING = 0;
        int ALL_OK = 1;
        int GOT_MONTAGE = 2;
        int ERROR = 3;

    }

    public final MyAnimatedVectorDrawableCompat drawable;
    private final MyVectorDrawableCompat.VFullPath circlePath;
    private ValueAnimator animator;

    StatusImageBackgroundDrawableHolder(Context context) {
        drawable = MyAnimatedVectorDrawableCompat.create(context, R.drawable.bg_check_status);
        circlePath = drawable
                .getTargetPathByName("circle");
    }

    void animateToStatus(@Status int status) {

        // Cancelling first keeps two animators from writing the path. The new fade then starts
        // from wherever the cancelled one stopped.
        if (animator != null) animator.cancel();
        int color = COLORS[status];
        int startColor = circlePath.getFillColor();
        // Already at the target colour: no new animator is started.
        if (startColor == color) {
            return;
        }
        // ofArgb interpolates each ARGB channel separately, giving a smooth colour fade.
        animator = ValueAnimator.ofArgb(startColor, color);
        animator.setDuration(500);
        animator.addUpdateListener(valueAnimator ->  {
            int animatedValue = (int) valueAnimator.getAnimatedValue();
            circlePath.setFillColor(animatedValue);
            drawable.invalidateSelf();


        });
        animator.start();

    }

}
