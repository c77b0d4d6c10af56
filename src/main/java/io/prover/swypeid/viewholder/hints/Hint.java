package io.prover.swypeid.viewholder.hints;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * One showing of a hint: what it says and shows, the slots it takes (1 bottom, 2 center, 4 top)
 * and its timing in milliseconds. Each showing is a new object, so equals is identity.
 */
public class Hint {
    public final Hints hint;
    public final int slots;
    @StringRes
    public final int messageId;
    /** Shown when there is no messageId. */
    public final String message;
    @DrawableRes
    public final int drawableId;
    public final long startDelay;
    public final boolean animate;
    public final int animationTime;
    /** A hide asked for sooner waits until the hint has been seen this long. */
    public final long minHintVisibleTime;
    /** Timed hints: how long the image and the text stay. */
    public final long imageTimeout;
    public final long textTimeout;
    /** Center-top hints: how long they stay in the center before moving to the top. */
    public final long minifyDelay;
    public final boolean canSwypeOff;

    Hint(Hints hint, int slots, int messageId, int drawableId, long startDelay, long textTimeout,
         long imageTimeout, long minifyDelay, boolean canSwypeOff) {
        this.hint = hint;
        this.slots = slots;
        this.messageId = messageId;
        this.message = null;
        this.drawableId = drawableId;
        this.startDelay = startDelay;
        this.animate = true;
        this.animationTime = 300;
        this.minHintVisibleTime = 1500;
        this.textTimeout = textTimeout;
        this.imageTimeout = imageTimeout;
        this.minifyDelay = minifyDelay;
        this.canSwypeOff = canSwypeOff;
    }

    public boolean hasMessage() {
        return messageId != 0 || message != null;
    }

    public boolean hasImage() {
        return drawableId != 0;
    }
}
