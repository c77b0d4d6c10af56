// Stand-in for the phone's display compositor (not rebuilt: a device). Robolectric draws no
// hardware layers, so a TextureView never gets its SurfaceTexture; this shadow gives it one when the
// view is attached to a window and tells the view's listener, as a phone does on the first draw.
// It has no frame to compose into the view (nothing renders GL here), so an opaque TextureView that
// Robolectric draws in software shows black, as an empty layer on a phone, not transparent pixels.
package io.prover.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ScreenStandIn extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        if (!view.isAvailable()) {
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view).draw(canvas);
        if (!canvas.isHardwareAccelerated() && view.isOpaque()) {
            canvas.drawColor(Color.BLACK);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void draw(Canvas canvas);
    }
}
