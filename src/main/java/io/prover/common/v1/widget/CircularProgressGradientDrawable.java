/*
 * Draws one stroked arc from three fields, the start trim, the end trim and the rotation. The
 * setters or the running animator change these fields, and each change calls invalidateSelf so
 * draw runs again. The shader's local matrix is rebuilt when the bounds or the shader change,
 * which keeps unit shader coordinates over the current bounds. While the animator runs it rewrites
 * all three fields each frame, so values from the setters last only until the next frame.
 */
package io.prover.common.v1.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A progress ring painted with a shader given in unit coordinates (e.g. a gradient from x 0 to 1),
 * stretched over the bounds. It shows the arc from the start trim to the end trim (fractions of a
 * turn, clockwise from the top), turned by the progress rotation (also in turns). start() spins it
 * as an indeterminate progress until stop().
 */
public class CircularProgressGradientDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private Shader shader;
    private float startTrim;
    private float endTrim;
    private float rotation;
    private ValueAnimator animator;

    public CircularProgressGradientDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The default stroke is 3 dp in pixels, e.g. 6 px at density 2.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setStartEndTrim(float start, float end) {
        startTrim = start;
        endTrim = end;
        invalidateSelf();
    }

    public float getEndTrim() {
        return endTrim;
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setShader(Shader shader) {
        this.shader = shader;
        paint.setShader(shader);
        // Reapplies the bounds matrix so that a shader set after layout spans the current bounds
        // and not a unit square.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setProgressRotation(float rotation) {
        this.rotation = rotation;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (shader != null) {
            // Scale first, then translate: the unit point (1,1) maps to the right and bottom of
            // the bounds.
            shaderMatrix.setScale(bounds.width(), bounds.height());
            shaderMatrix.postTranslate(bounds.left, bounds.top);
            shader.setLocalMatrix(shaderMatrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Half the stroke lies outside the arc path, so insetting by half keeps the ring inside
        // the bounds.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        // Turns become degrees, and minus 90 moves zero from 3 o'clock to 12. E.g. start 0.25,
        // rotation 0 and end 0.5 give angle 0 and sweep 90, the arc from 3 to 6 o'clock.
        canvas.drawArc(arcBounds, (startTrim + rotation) * 360 - 90, (endTrim - startTrim) * 360, false, paint);
    }

    /**
     * An arc that grows and shrinks while it turns, once a 1.3 s.
     */
    @Override
    public void start() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1333);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            float turn = (float) a.getAnimatedValue();
            rotation = turn;
            startTrim = 0f;
            // The sweep is 0.1 turn at turn 0, 0.7 at turn 0.5 and 0.1 again at turn 1, which
            // matches the start of the next loop.
            endTrim = 0.1f + 0.6f * (float) Math.sin(Math.PI * turn);
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            // The last frame's trims stay as drawn; clearing the field lets start() run again.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
