/*
 * Plays an animated vector drawable on an ImageView, throttled so that blink calls within five
 * seconds of the last started animation are ignored. The constructor puts the drawable on the view
 * once, and blink only starts it again.
 */
package io.prover.swypeid.gallery.check;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import io.prover.swypeid.R;

public class ViewBlinker {
    private final ImageView view;
    private final AnimatedVectorDrawable drawable;
    private long throttle = 5000;
    private long lastBlinkTimestamp = 0;
    public ViewBlinker(ImageView view) {
        this.view = view;
        final Drawable sourceDrawable = this.view.getResources().getDrawable(R.drawable.ic_prover_full_blink);
        if (sourceDrawable instanceof AnimatedVectorDrawable) {
            this.view.setImageDrawable(sourceDrawable);
            this.drawable = (AnimatedVectorDrawable) sourceDrawable;
            this.drawable.setBounds(0, 0,
                    this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
        } else {
            // When the resource does not load as an AnimatedVectorDrawable, the null drawable
            // turns every blink into a no-op and the view's image is left as it was.
            this.drawable = null;
        }
    }

    public void blink() {
        if (this.drawable == null) return;
        // The first call passes because the timestamp starts at 0; after a start at time t, calls
        // up to t + 5000 ms are dropped.
        if (System.currentTimeMillis() > lastBlinkTimestamp + throttle) {
            lastBlinkTimestamp = System.currentTimeMillis();
            this.drawable.start();
        }
    }
}
