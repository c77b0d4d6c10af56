/*
 * Builds a vector drawable from an animated-vector resource. It scans that resource for the
 * animated-vector element and takes the resource id of its drawable attribute. It then opens that
 * vector resource and inflates it into a new MyAnimatedVectorDrawableCompat. Both XML parsers are
 * closed in the finally block whatever the outcome. Any parse, I/O or missing-resource failure
 * ends as a logged null.
 */
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.DrawableRes;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The vector drawable that an animated-vector resource names, with its targets reachable by name
 * (MyVectorDrawableCompat). The callers animate the targets themselves, so the resource's own
 * animations are not run.
 */
public class MyAnimatedVectorDrawableCompat extends MyVectorDrawableCompat {

    private MyAnimatedVectorDrawableCompat() {
    }

    /**
     * Null (logged) if the resource can't be read.
     */
    public static MyAnimatedVectorDrawableCompat create(Context context, @DrawableRes int resId) {
        Resources resources = context.getResources();
        XmlResourceParser parser = null;
        XmlResourceParser vectorParser = null;
        try {
            parser = resources.getXml(resId);
            int vectorId = 0;
            // Stops at the first animated-vector tag with a non-zero drawable id, or at the end of
            // the document. If no such tag is found, vectorId stays 0, getXml(0) below throws
            // Resources.NotFoundException, and the catch turns that into null.
            while (vectorId == 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "animated-vector".equals(parser.getName())) {
                    TypedArray a = resources.obtainAttributes(Xml.asAttributeSet(parser), AndroidResources.STYLEABLE_ANIMATED_VECTOR_DRAWABLE);
                    vectorId = a.getResourceId(AndroidResources.STYLEABLE_ANIMATED_VECTOR_DRAWABLE_DRAWABLE, 0);
                    a.recycle();
                }
            }
            vectorParser = resources.getXml(vectorId);
            // Skips the prolog up to the first start tag, because inflate expects the parser to
            // stand on the vector element itself.
            for (int type = vectorParser.next(); type != XmlPullParser.START_TAG; type = vectorParser.next()) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("No vector in the resource " + vectorId);
                }
            }
            MyAnimatedVectorDrawableCompat drawable = new MyAnimatedVectorDrawableCompat();
            drawable.inflate(resources, vectorParser, Xml.asAttributeSet(vectorParser));
            return drawable;
        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            Log.e("MyAnimatedVectorDrawable", "create: ", e);
            return null;
        } finally {
            if (parser != null) {
                parser.close();
            }
            if (vectorParser != null) {
                vectorParser.close();
            }
        }
    }
}
