/*
 * Shows a hint as a centered, bold white message below `R.id.balanceContainer`, with an optional
 * image below it, and hides each part on its own timer. Right after showing, `doShowHint` calls
 * `doHide`, which posts one hide per visible view: after `imageTimeout` for the image and after
 * `textTimeout` for the text. An explicit `hide()` switches to an "as soon as allowed" mode. In
 * that mode every visible view is hidden once `minHintVisibleTime` has passed since it was shown.
 * The two timed hides can both be pending, but the base `hideStarted` guard makes the second one
 * do nothing.
 */
package io.prover.swypeid.viewholder.hints;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.R;

// Hint is shown in the center of the camera preview view
public class CenterHintTimedViewHolder extends HintViewHolderBase {

    /**
     * These indexes give the order of the views array shared with the base class, so they index
     * both `views` and `viewHidden`.
     */
    protected static final int IMAGE_POS = 0;
    protected static final int MESSAGE_POS = 1;

    protected final ImageView imageView;
    protected final TextView messageView;

    /**
     * Once set, `doHide` follows the minimum-visible-time path instead of the per-view timeouts.
     */
    protected boolean hideAsap = false;

    public CenterHintTimedViewHolder(ConstraintLayout root, Hint hint, OnHintHiddenListener listener) {
        super(root, hint, listener, createViews(root, hint));
        View views[] = getViews();
        imageView = (ImageView) views[IMAGE_POS];
        messageView = (TextView) views[MESSAGE_POS];

    }

    private static View[] createViews(ConstraintLayout root, Hint hint) {
        View views[] = new View[2];

        // The message is built first because the image constrains itself to the message view's id.
        views[MESSAGE_POS] = createMessageView(root, hint);
        views[IMAGE_POS] = createImageView(root, hint, views[MESSAGE_POS]);

        return views;
    }

    private static ImageView createImageView(ConstraintLayout root, Hint hint, View messageView) {

        if (!hint.hasImage())
            return null;
        float density = root.getContext().getResources().getDisplayMetrics().density;
        ImageView image = new ImageView(root.getContext());
        image.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (48 * density);
        params.leftToLeft = 0;
        params.rightToRight = 0;
        // Without a message, the image falls back to anchoring directly below the balance
        // container.
        params.topToBottom = messageView != null ? messageView.getId() : R.id.balanceContainer;
        root.addView(image, params);
        return image;
    }

    private static TextView createMessageView(ConstraintLayout root, Hint hint) {

        if (!hint.hasMessage())
            return null;

        float density = root.getContext().getResources().getDisplayMetrics().density;
        TextView view = new TextView(root.getContext());
        view.setId(View.generateViewId());
        view.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (32 * density);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(Color.WHITE);
        view.setTypeface(null, Typeface.BOLD);
        view.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (16 * density);
        params.leftToLeft = 0;
        params.rightToRight = 0;
        params.topToBottom = R.id.balanceContainer;
        // Only the top constraint is set, so the text hangs below the balance container and does
        // not get vertically centered.
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        root.addView(view, params);
        return view;
    }

    @Override
    public void hide() {
        // hide as soon as the minimum visible time allows instead of waiting for the timeouts
        hideAsap = true;
        super.hide();
    }

    @Override
    protected void doHide() {

        // Setting this first makes a show that is still waiting on `startDelay` end as hidden
        // instead of appearing.
        doNotShow = true;

        boolean animationStarted = false;

        if (hideAsap) {
            // Completion is reported through `hideView`, then `onViewHidden` or
            // `onHideAnimationDone`, once each posted hide runs.
            postHideAsap();
            return; // waiting for the animation to finish
        }

        // `viewHidden` starts true and stays true for a null view, so a missing image or message
        // gets no timer.
        if (!viewHidden[IMAGE_POS]) {
            // For example, with `imageTimeout` 2000 and `textTimeout` 4000, the image starts
            // fading 2 s after show and the text 4 s after.
            handler.postDelayed( () -> hideView(IMAGE_POS), hint.imageTimeout);
            animationStarted = true;
        }
        if (!viewHidden[MESSAGE_POS]) {
            handler.postDelayed( () -> hideView(MESSAGE_POS), hint.textTimeout);
            animationStarted = true;
        }

        // When no view is visible, for example a hint with neither image nor text, nothing will
        // ever call back, so the hint is finished here.
        if (!animationStarted) {
            onHideAnimationDone();
        }
    }


    @Override
    protected void doShowHint() {

        // This branch is reached when `hide()` ran during `startDelay`. `postHideAsap` found no
        // visible views then, so this call is what reports the hint hidden.
        if (doNotShow) {
            onHideAnimationDone();
            return;
        }

        if (imageView != null) {
            if (hint.drawableId != 0) {
                setDrawable(imageView, hint.drawableId);
            }
        }

        if (messageView != null) {
            if (hint.messageId != 0) {
                messageView.setText(hint.messageId);
            } else if (hint.message != null) {
                messageView.setText(hint.message);
            }
        }

        showViews();

        // Scheduling the hides right after showing is what makes this hint disappear on its own.
        doHide();
    }

    @Override
    public int getOccupiedSlots() {
        return 2;
    }
}
