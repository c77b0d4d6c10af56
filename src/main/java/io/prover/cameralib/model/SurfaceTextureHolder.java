/*
 * Wraps a TextureView, registers its own SurfaceTextureListener on it at construction, and tracks
 * from the view's texture callbacks whether the texture is usable and what size it has. When the
 * texture becomes available, the ready flag and size are set before the optional ready listener is
 * told. A resize updates the size and then notifies. Destruction clears the flag before notifying.
 * Listeners are set through chainable setters and are only called for callbacks that arrive after
 * they are set. Each instance gets a distinct id from a counter shared by all holders.
 */
package io.prover.cameralib.model;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import io.prover.cameralib.camera2.Size;

import java.util.concurrent.atomic.AtomicInteger;

/*
    Holds the TextureView with information when it's ready for use.
 */
public class SurfaceTextureHolder<T extends TextureView> implements IVideoOutput {
    /**
     * Shared by every instance, and incrementAndGet is atomic, so holders built concurrently still
     * get distinct ids: the first is "SurfaceTextureHolder#1", the next "SurfaceTextureHolder#2".
     */
    private static final AtomicInteger counter=new AtomicInteger();
    private OnSurfaceTextureReadyListener onSurfaceTextureReadyListener;
    private OnSurfaceTextureSizeChangedListener onSurfaceTextureSizeChangedListener;
    private OnSurfaceTextureDestroyedListener onSurfaceTextureDestroyedListener;
    /**
     * Callbacks arrive from the TextureView. The synchronized blocks inside lock this anonymous
     * listener object, not the holder.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            synchronized (this){
                textureReady=true;
            }
            // A new Size replaces the field, so a Size object a caller already got from getSize is
            // not changed here.
            size = new Size(width, height);
            if (onSurfaceTextureReadyListener != null) {
                onSurfaceTextureReadyListener.onSurfaceTextureReady(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            size = new Size(width, height);
            if (onSurfaceTextureSizeChangedListener != null) {
                onSurfaceTextureSizeChangedListener.onSurfaceTextureSizeChanged(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            synchronized (this){
                textureReady=false;
            }
            if (onSurfaceTextureDestroyedListener != null) {
                onSurfaceTextureDestroyedListener.onSurfaceTextureDestroyed();
            }
            // Returning true tells TextureView to release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Stays false until the first onSurfaceTextureAvailable, and returns to false on destruction.
     */
    private boolean textureReady;
    private Size size;

    @Override
    public void setPresentationTime(long presentationTimeNs) {
    }

    public interface OnSurfaceTextureReadyListener {
        void onSurfaceTextureReady(SurfaceTexture surface, int width, int height);
    }

    public interface OnSurfaceTextureSizeChangedListener {
        void onSurfaceTextureSizeChanged(int width, int height);
    }

    public interface OnSurfaceTextureDestroyedListener {
        void onSurfaceTextureDestroyed();
    }
    private final String id;
    public final T textureView;

    public SurfaceTextureHolder(T textureView) {
        this.id = "SurfaceTextureHolder#"+counter.incrementAndGet();
        this.textureView = textureView;
        // setSurfaceTextureListener holds a single listener, so this replaces any listener that
        // was set on the view before.
        textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // Before layout the view reports 0 by 0, so getWidth and getHeight can return 0 until the
        // availability callback supplies real dimensions.
        size = new Size(textureView.getWidth(), textureView.getHeight());
    }

    public boolean isTextureReady() {
        return textureReady;
    }

    public SurfaceTextureHolder<T> setOnSurfaceTextureReadyListener(OnSurfaceTextureReadyListener onSurfaceTextureReadyListener) {
        this.onSurfaceTextureReadyListener = onSurfaceTextureReadyListener;
        return this;
    }

    public SurfaceTextureHolder<T> setOnSurfaceTextureSizeChangedListener(OnSurfaceTextureSizeChangedListener onSurfaceTextureSizeChangedListener) {
        this.onSurfaceTextureSizeChangedListener = onSurfaceTextureSizeChangedListener;
        return this;
    }

    public SurfaceTextureHolder<T> setOnSurfaceTextureDestroyedListener(OnSurfaceTextureDestroyedListener onSurfaceTextureDestroyedListener) {
        this.onSurfaceTextureDestroyedListener = onSurfaceTextureDestroyedListener;
        return this;
    }

    /** Return surface width, updated when the texture becomes available or is resized */
    @Override
    public int getWidth() {


        return size.width;
    }

    /** Return surface height, updated when the texture becomes available or is resized */
    @Override
    public int getHeight() {
        return size.height;
    }

    @Override
    public Size getSize() {
        return size;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Read live from the view, so it is null whenever the view has no texture, rather than a
        // copy kept by this holder.
        return textureView.getSurfaceTexture();
    }

    @Override
    public Surface getSurface() {


        return null;
    }

    @Override
    public boolean isReady() {
        // Reports the same flag as isTextureReady.
        return textureReady;
    }

    @Override
    public String getId() {
        return id;
    }
}
