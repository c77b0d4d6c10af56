package androidx.vectordrawable.graphics.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.PathParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The project's own vector drawable whose named paths and groups code can change (AndroidX's
 * VectorDrawableCompat keeps them private, and hands API 24+ to the framework, where they can't be
 * reached by name). It reads a vector resource's size, viewport, groups (pivot, scale, rotation,
 * translation) and paths (fill and stroke colour and alpha, stroke width and cap, trim); after a
 * change, invalidateSelf() redraws it. It sits in AndroidX's package to read the vector
 * attributes through AndroidResources.
 */
public class MyVectorDrawableCompat extends Drawable {
    private final VGroup root = new VGroup();
    private final Map<String, Object> targets = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    private float viewportWidth;
    private float viewportHeight;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    MyVectorDrawableCompat() {
    }

    /**
     * Reads the vector element the parser stands on, with all it holds.
     */
    @Override
    public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        TypedArray a = res.obtainAttributes(attrs, AndroidResources.STYLEABLE_VECTOR_DRAWABLE_TYPE_ARRAY);
        width = (int) a.getDimension(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_WIDTH, 0);
        height = (int) a.getDimension(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_HEIGHT, 0);
        viewportWidth = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_VIEWPORT_WIDTH, width);
        viewportHeight = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_VIEWPORT_HEIGHT, height);
        a.recycle();

        Deque<VGroup> groups = new ArrayDeque<>();
        groups.push(root);
        int depth = parser.getDepth();
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth); type = parser.next()) {
            if (type == XmlPullParser.START_TAG && "path".equals(parser.getName())) {
                VFullPath path = new VFullPath(res, attrs);
                groups.peek().children.add(path);
                targets.put(path.name, path);
            } else if (type == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                VGroup group = new VGroup(res, attrs);
                groups.peek().children.add(group);
                targets.put(group.name, group);
                groups.push(group);
            } else if (type == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                groups.pop();
            }
        }
    }

    /**
     * The path of that android:name, or null.
     */
    public VFullPath getTargetPathByName(String name) {
        Object target = targets.get(name);
        return target instanceof VFullPath ? (VFullPath) target : null;
    }

    /**
     * The group of that android:name, or null.
     */
    public VGroup getTargetGroupByName(String name) {
        Object target = targets.get(name);
        return target instanceof VGroup ? (VGroup) target : null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty() || viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }
        ColorFilter filter = colorFilter;
        if (filter == null && tint != null) {
            filter = new PorterDuffColorFilter(tint.getColorForState(getState(), tint.getDefaultColor()), tintMode);
        }
        paint.setColorFilter(filter);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
        root.draw(canvas, paint, alpha);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        invalidateSelf();
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class VGroup {
        private final List<Object> children = new ArrayList<>();
        private String name;
        private float pivotX;
        private float pivotY;
        private float scaleX = 1;
        private float scaleY = 1;
        private float rotation;
        private float translateX;
        private float translateY;

        VGroup() {
        }

        VGroup(Resources res, AttributeSet attrs) {
            TypedArray a = res.obtainAttributes(attrs, AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP);
            name = a.getString(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_NAME);
            pivotX = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_PIVOT_X, 0);
            pivotY = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_PIVOT_Y, 0);
            scaleX = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_SCALE_X, 1);
            scaleY = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_SCALE_Y, 1);
            rotation = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_ROTATION, 0);
            translateX = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_TRANSLATE_X, 0);
            translateY = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_GROUP_TRANSLATE_Y, 0);
            a.recycle();
        }

        public void setPivotX(float pivotX) {
            this.pivotX = pivotX;
        }

        public void setPivotY(float pivotY) {
            this.pivotY = pivotY;
        }

        public void setTranslateX(float translateX) {
            this.translateX = translateX;
        }

        public void setTranslateY(float translateY) {
            this.translateY = translateY;
        }

        /**
         * In degrees, around the pivot.
         */
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        private void draw(Canvas canvas, Paint paint, int alpha) {
            canvas.save();
            canvas.translate(translateX + pivotX, translateY + pivotY);
            canvas.rotate(rotation);
            canvas.scale(scaleX, scaleY);
            canvas.translate(-pivotX, -pivotY);
            for (Object child : children) {
                if (child instanceof VGroup) {
                    ((VGroup) child).draw(canvas, paint, alpha);
                } else {
                    ((VFullPath) child).draw(canvas, paint, alpha);
                }
            }
            canvas.restore();
        }
    }

    public static class VFullPath {
        private final String name;
        private final Path path;
        private int fillColor;
        private float fillAlpha;
        private int strokeColor;
        private float strokeWidth;
        private float strokeAlpha;
        private final Paint.Cap strokeLineCap;
        private float trimPathStart;
        private float trimPathEnd;

        VFullPath(Resources res, AttributeSet attrs) {
            TypedArray a = res.obtainAttributes(attrs, AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH);
            name = a.getString(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_NAME);
            String pathData = a.getString(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_PATH_DATA);
            path = pathData == null ? new Path() : PathParser.createPathFromPathData(pathData);
            fillColor = a.getColor(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_FILL_COLOR, 0);
            fillAlpha = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_FILL_ALPHA, 1);
            strokeColor = a.getColor(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_STROKE_COLOR, 0);
            strokeWidth = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_STROKE_WIDTH, 0);
            strokeAlpha = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_STROKE_ALPHA, 1);
            // android:strokeLineCap is butt 0, round 1, square 2, as Paint.Cap's order.
            strokeLineCap = Paint.Cap.values()[a.getInt(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_STROKE_LINE_CAP, 0)];
            trimPathStart = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_TRIM_PATH_START, 0);
            trimPathEnd = a.getFloat(AndroidResources.STYLEABLE_VECTOR_DRAWABLE_PATH_TRIM_PATH_END, 1);
            a.recycle();
        }

        public int getFillColor() {
            return fillColor;
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
        }

        public void setStrokeAlpha(float strokeAlpha) {
            this.strokeAlpha = strokeAlpha;
        }

        public void setTrimPathEnd(float trimPathEnd) {
            this.trimPathEnd = trimPathEnd;
        }

        /**
         * The whole path (untrimmed), in viewport coordinates.
         */
        public void toPath(Path out) {
            out.set(path);
        }

        private void draw(Canvas canvas, Paint paint, int alpha) {
            Path drawn = path;
            if (trimPathStart != 0f || trimPathEnd != 1f) {
                PathMeasure measure = new PathMeasure(path, false);
                drawn = new Path();
                measure.getSegment(trimPathStart * measure.getLength(), trimPathEnd * measure.getLength(), drawn, true);
            }
            if (fillColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                paint.setAlpha((int) (((fillColor >>> 24) * fillAlpha * alpha) / 255));
                canvas.drawPath(drawn, paint);
            }
            if (strokeColor != 0 && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setAlpha((int) (((strokeColor >>> 24) * strokeAlpha * alpha) / 255));
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeCap(strokeLineCap);
                canvas.drawPath(drawn, paint);
            }
        }
    }
}
