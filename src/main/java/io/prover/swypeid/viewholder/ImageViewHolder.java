/*
 * Wraps an ImageView so that subclasses can set its image from a drawable resource id. setDrawable
 * resolves the id through AppCompatResources, sets the drawable's bounds to its intrinsic size,
 * and starts it if it is Animatable.
 */
package io.prover.swypeid.viewholder;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;

public class ImageViewHolder {
    public final ImageView imageView;

    public ImageViewHolder(ImageView imageView) {
        this.imageView = imageView;
    }

    protected void setDrawable(@DrawableRes int resId) {
        Context context = imageView.getContext();
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }
}
