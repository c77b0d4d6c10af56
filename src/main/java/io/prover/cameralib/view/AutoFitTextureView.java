/*
 * Sizes a TextureView to a fixed aspect ratio and applies a rotation and scale matrix so camera
 * frames fill it. Resizing and transforms are both gated by the resizeForVideoAspect flag, and
 * only configurePreviewSize sets it. So configurePreviewSize must run before setAspectRatio or
 * configureTransform has any effect; while the flag is off, the view measures like a plain
 * TextureView. The stored ratio is swapped between landscape and portrait form whenever the
 * offered bounds change orientation, so a ratio set in one orientation still fits after a
 * rotation.
 */
package io.prover.cameralib.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import io.prover.cameralib.camera2.Size;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Zero in either ratio field means no ratio is set, and onMeasure then takes the full size the
     * parent offers.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    /**
     * Orientation the stored ratio is currently laid out for; onMeasure compares it with the shape
     * of the offered bounds to decide whether to swap the ratio.
     */
    private int mConfiguredForOrientation;
    private boolean doRotation;
    /**
     * When set, setAspectRatio also re-measures and re-lays out the parent after requesting
     * layout.
     */
    private boolean creepyWorkaroundForStupidReactNative = false;
    private boolean resizeForVideoAspect = false;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for onMeasure. This changes
     * the size of the view to fit that measurement.
     */
    public void setAspectRatio(int width, int height) {
        // Ignored until configurePreviewSize has enabled resizing, so calls made before that leave
        // the ratio at zero.
        if (!resizeForVideoAspect) {
            return;
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // Recorded so that onMeasure does not swap a ratio that was already given in the current
        // orientation's form.
        mConfiguredForOrientation = getResources().getConfiguration().orientation;
        requestLayout();

        if (creepyWorkaroundForStupidReactNative) {
            /*
             * Workaround for React Native, which doesn't always lay out its children properly:
             * force the parent to re-measure and re-layout with its current bounds.
             */
            post(() -> {
                ViewParent parent = getParent();
                if(parent instanceof View) {
                    View parentView = (View) parent;
                    parentView.measure(MeasureSpec.makeMeasureSpec(parentView.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentView.getHeight(), MeasureSpec.EXACTLY));
                    parentView.layout(parentView.getLeft(), parentView.getTop(), parentView.getRight(), parentView.getBottom());
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!resizeForVideoAspect) {
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Orientation is inferred from the offered bounds, not from the device configuration;
            // square bounds count as portrait.
            int orientation = width > height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            if (mConfiguredForOrientation != orientation) {
                mConfiguredForOrientation = orientation;
                // The swap keeps the same two numbers and only reorders them so the longer side
                // follows the longer bound.
                int larger = Math.max(mRatioWidth, mRatioHeight);
                int smaller = Math.min(mRatioWidth, mRatioHeight);

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mRatioWidth = larger;
                    mRatioHeight = smaller;
                } else {
                    mRatioWidth = smaller;
                    mRatioHeight = larger;
                }
            }

            int rw = mRatioWidth;
            int rh = mRatioHeight;
            // Fits the ratio inside the offered box. Example: a stored 16:9 with an offered
            // 1000x1920 is portrait, so the ratio becomes 9:16. Then 1920*9/16 = 1080 exceeds
            // 1000, so the view measures 1000 by 1000*16/9 = 1777, with integer division
            // truncating.
            if (width < height * rw / rh) {
                setMeasuredDimension(width, width * rh / rw);
            } else {
                setMeasuredDimension(height * rw / rh, height);
            }
        }
    }

    /**
     * Stores the one flag for both resizing and rotation. If the flag is enabled, sets the ratio
     * from the given size with its longer side along the device's current long axis. Passing false
     * disables both without changing the stored ratio.
     */
    public void configurePreviewSize(Size printVieportSize, boolean resizeForVideoAspect) {
        this.resizeForVideoAspect = resizeForVideoAspect;
        this.doRotation = resizeForVideoAspect;
        if (resizeForVideoAspect) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setAspectRatio(printVieportSize.largerDimension(), printVieportSize.smallerDimension());
            } else {
                setAspectRatio(printVieportSize.smallerDimension(), printVieportSize.largerDimension());
            }
        }
    }

    /**
     * Configures the {@link Matrix} transformation of this view according to the display rotation.
     *
     * @param printVieportSize   The size of the preview buffer
     * @param safeViewportWidth  The width of this view
     * @param safeViewportHeight The height of this view
     */
    public void configureTransform(Activity activity, Size printVieportSize, int safeViewportWidth, int safeViewportHeight) {
        // When resizing is off, the view's current transform is left as it is.
        if (!resizeForVideoAspect) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, safeViewportWidth, safeViewportHeight);
        // The buffer rectangle uses the size's height as its width and the size's width as its
        // height.
        RectF bufferRect = new RectF(0, 0, printVieportSize.height, printVieportSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (doRotation) {
            // For ROTATION_90 and ROTATION_270, the view is mapped onto a buffer rectangle centred
            // on it. It is then scaled by the larger of the two side ratios so the frame covers
            // the view. Finally it is rotated by 90*(rotation-2): -90 degrees for ROTATION_90
            // (value 1) and 90 for ROTATION_270 (value 3).
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(
                        (float) safeViewportHeight / printVieportSize.height,
                        (float) safeViewportWidth / printVieportSize.width);
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                // Upside-down display gets only a half turn about the centre; ROTATION_0 leaves
                // the identity matrix.
                matrix.postRotate(180, centerX, centerY);
            }
        }
        setTransform(matrix);
    }

    public void setCreepyWorkaroundForStupidReactNative(boolean creepyWorkaroundForStupidReactNative) {
        this.creepyWorkaroundForStupidReactNative = creepyWorkaroundForStupidReactNative;
    }
}
