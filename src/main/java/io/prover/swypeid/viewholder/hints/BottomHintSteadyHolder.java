/*
 * Shows one hint message in a single TextView pinned above the `R.id.offer` view, spanning the
 * parent's width less 16dp margins. The holder keeps the message on screen until `hide()` or
 * `cancel()` runs, with no timeout of its own. If the hint has no message, the holder still has
 * exactly one view slot, but it holds null.
 */
package io.prover.swypeid.viewholder.hints;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.R;
import io.prover.swypeid.util.SwypeOffViewHandler;

// Hint is shown on the bottom of camera preview view
public class BottomHintSteadyHolder extends HintViewHolderBase {
    protected final TextView messageView;

    public BottomHintSteadyHolder(ConstraintLayout root, Hint hint, OnHintHiddenListener listener) {
        super(root, hint, listener, createMessageView(root, hint));
        // Passing one argument to the varargs constructor always gives a one-element array, so
        // index 0 exists even when the factory returned null.
        messageView = (TextView) getViews()[0];

        // Swiping the message away calls `hide()`, which goes through the base `doHide()` and
        // fades out or removes the view.
        if (hint.canSwypeOff)
            new SwypeOffViewHandler(messageView, v->hide(), true, false);
    }

    private static TextView createMessageView(ConstraintLayout root, Hint hint) {

        if (!hint.hasMessage())
            return null;

        float density = root.getContext().getResources().getDisplayMetrics().density;
        TextView view = new TextView(root.getContext());
        // A generated id lets the ConstraintLayout resolve constraints on this view.
        view.setId(View.generateViewId());
        view.setBackgroundResource(R.drawable.offer_background);
        view.setVisibility(View.GONE);
        // A width of 0 with left and right constraints to the parent makes the view stretch
        // between the margins.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = params.rightToRight = (int) ( 64 * density );
        params.bottomMargin = (int) ( 8 * density );
        params.bottomToTop = R.id.offer;
        params.leftToLeft = 0;
        params.rightToRight = 0;
        params.leftMargin = params.rightMargin = (int) ( 16 * density );
        params.constrainedWidth = true;
        root.addView(view, params);
        return view;
    }

    @Override
    protected void doShowHint() {

        // If `hide()` or `cancel()` ran before a delayed show fired, nothing was shown, so every
        // `viewHidden` flag is still true and this call finishes the hint at once.
        if (doNotShow) {
            onHideAnimationDone();
            return;
        }

        if (messageView != null) {
            // A resource id takes precedence over a literal message string.
            if (hint.messageId != 0) {
                messageView.setText(hint.messageId);
            } else if (hint.message != null) {
                messageView.setText(hint.message);
            }
        }

        showViews();
    }

    @Override
    public int getOccupiedSlots() {
        return 1;
    }
}
