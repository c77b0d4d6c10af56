/*
 * Row holder for a verification-details list that shows a title string resource and a message. The
 * message is either plain selectable text or text made into a single tappable link, and the row's
 * top and bottom padding are set per call.
 */
package io.prover.swypeid.gallery.check;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

public class VerificationDetailsLine extends TypedViewHolder {

    private final TextView titleView;
    private final TextView messageView;

    public VerificationDetailsLine(ViewGroup parent, @LayoutRes int layoutResId) {
        super(inflateView(parent, layoutResId), layoutResId);
        this.titleView = itemView.findViewById(R.id.title);
        this.messageView = itemView.findViewById(R.id.message);
    }

    /**
     * Without a link, the message is selectable and long-clickable, with arrow-key movement. With
     * a link, one URLSpan, a colour span and an underline cover the whole text. Selection is
     * turned off and LinkMovementMethod is used so that taps open the link.
     */
    public void set(@StringRes int key, String text, Uri link, boolean spaceOnTop, boolean spaceOnBottom) {
        titleView.setText(key);
        if (link == null) {
            messageView.setText(text);
            messageView.setLongClickable(true);
            messageView.setTextIsSelectable(true);
            messageView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        } else {
            SpannableStringBuilder control = new SpannableStringBuilder(text);
            control.setSpan(new URLSpan(link.toString()), 0, control.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            control.setSpan(new ForegroundColorSpan(0xFF770090), 0, control.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            control.setSpan(new UnderlineSpan(), 0, control.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageView.setText(control);
            messageView.setTextIsSelectable(false);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The padding is given in dp and converted to pixels. For example, at density 2.0 the
        // extra-space side gets 32 px and the other side 16 px, while left and right padding stay
        // as they were.
        float density = itemView.getResources().getDisplayMetrics().density;
        itemView.setPadding(
                itemView.getPaddingLeft(),
                (int) ((spaceOnTop ? 16 : 8) * density),
                itemView.getPaddingRight(),
                (int) ((spaceOnBottom ? 16 : 8) * density)
        );
    }
}
