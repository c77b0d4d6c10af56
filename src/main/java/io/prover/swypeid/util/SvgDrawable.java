package io.prover.swypeid.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVG;

/**
 * Draws an SVG document into its bounds. The intrinsic size is the document's size in dp (none
 * when the document gives no width or height).
 */
public class SvgDrawable extends Drawable {
    private final SVG svg;
    private final float density;
    private final RectF viewPort = new RectF();
    private int alpha = 255;

    public SvgDrawable(SVG svg, float density) {
        this.svg = svg;
        this.density = density;
    }

    public SVG getSvg() {
        return svg;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        viewPort.set(getBounds());
        int save = alpha < 255 ? canvas.saveLayerAlpha(viewPort, alpha) : canvas.save();
        svg.renderToCanvas(canvas, viewPort);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        float w = svg.getDocumentWidth();
        return w < 0 ? -1 : Math.round(w * density);
    }

    @Override
    public int getIntrinsicHeight() {
        float h = svg.getDocumentHeight();
        return h < 0 ? -1 : Math.round(h * density);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
