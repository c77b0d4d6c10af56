/*
 * Builds and drives one hint on the camera preview. The hint has an optional image and an optional
 * message, which are added to the ConstraintLayout as hidden views and shown centred a little
 * above the middle. After the hint's minifyDelay the message moves up under balanceContainer. The
 * static factories run inside the super constructor call, message first so the image can be pinned
 * to the message's generated id, and the base class hands the array back through getViews().
 * doShowHint fills in the text and drawable, shows the views and posts minify on the handler,
 * which hides the image, shrinks and moves the text, and reports the slot change from 6 to 4.
 */
package io.prover.swypeid.viewholder.hints;

import android.graphics.Color;
import android.graphics.Typeface;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.R;

// Hint is shown in the upper middle of the camera preview view, then moves up to the top slot
// (under the balance) and stays there until it is hidden
public class CenterTopSteadyHintHolder extends HintViewHolderBase {
    /**
     * Indexes into the array built by createViews and returned by getViews(); either entry is null
     * when the hint has no image or no message.
     */
    protected static final int IMAGE_POS = 0;
    protected static final int MESSAGE_POS = 1;

    protected final ImageView imageView;
    protected final TextView messageView;
    /**
     * Told when minify changes the slot count; may be null, and then no one is told.
     */
    private final IHintHolder.OnHintSlotsChanged onHintSlotsChanged;
    /**
     * Set only by minify; it switches getOccupiedSlots from 6 to 4 and makes a second minify call
     * return early.
     */
    private boolean minified;

    public CenterTopSteadyHintHolder(ConstraintLayout root, Hint hint, OnHintHiddenListener listener, OnHintSlotsChanged onHintSlotsChanged) {
        // createViews runs before this object exists, which is why it is static and works only
        // from its arguments.
        super(root, hint, listener, createViews(root, hint));
        this.onHintSlotsChanged = onHintSlotsChanged;
        View views[] = getViews();
        imageView = (ImageView) views[IMAGE_POS];
        messageView = (TextView) views[MESSAGE_POS];
    }

    private static View[] createViews(ConstraintLayout root, Hint hint) {
        View views[] = new View[2];
        // The message is created first because it gets the generated id that the image's
        // bottomToTop needs; if the two lines were swapped, the image would be pinned to a null
        // view.
        views[MESSAGE_POS] = createMessageView(root, hint);
        views[IMAGE_POS] = createImageView(root, hint, views[MESSAGE_POS]);
        return views;
    }

    /**
     * Returns null when the hint has no drawable; otherwise the view starts GONE and is centred
     * horizontally through both parent constraints (0 is the parent id).
     */
    private static ImageView createImageView(ConstraintLayout root, Hint hint, View messageView) {
        if (!hint.hasImage())
            return null;
        float density = root.getContext().getResources().getDisplayMetrics().density;
        ImageView image = new ImageView(root.getContext());
        image.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = 0;
        params.rightToRight = 0;
        // A 16 dp gap below the image, converted to pixels: at density 3 it is 48 px.
        params.bottomMargin = (int) (16 * density);
        // Above the message, or in the middle when there is none.
        if (messageView != null) {
            params.bottomToTop = messageView.getId();
        } else {
            params.topToTop = 0;
            params.bottomToBottom = 0;
            params.verticalBias = 0.3f;
        }
        root.addView(image, params);
        return image;
    }

    private static TextView createMessageView(ConstraintLayout root, Hint hint) {
        if (!hint.hasMessage())
            return null;
        float density = root.getContext().getResources().getDisplayMetrics().density;
        TextView view = new TextView(root.getContext());
        // The id must be set here, because createImageView reads it for its bottomToTop
        // constraint.
        view.setId(View.generateViewId());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        // 32 dp on the left and right (96 px at density 3) keeps long text off the screen edges,
        // and the 4 dp black shadow keeps white text readable on a bright preview.
        int padding = (int) (32 * density);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(4 * density, 0, 0, Color.BLACK);
        view.setTypeface(null, Typeface.BOLD);
        view.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = 0;
        params.rightToRight = 0;
        // a third down the screen, above the swype code's center
        params.topToTop = 0;
        params.bottomToBottom = 0;
        params.verticalBias = 0.3f;
        root.addView(view, params);
        return view;
    }

    @Override
    protected void doShowHint() {
        // A hint that must not show is ended at once through onHideAnimationDone, so the usual end
        // of the hint still runs.
        if (doNotShow) {
            onHideAnimationDone();
            return;
        }
        if (imageView != null) {
            setDrawable(imageView, hint.drawableId);
        }
        if (messageView != null) {
            // A string resource wins over the plain message; with neither, the text is left
            // unchanged.
            if (hint.messageId != 0) {
                messageView.setText(hint.messageId);
            } else if (hint.message != null) {
                messageView.setText(hint.message);
            }
        }
        showViews();
        // Zero keeps the hint in the centre. For example, MakeCircular has minifyDelay 3000, so
        // minify runs 3 s after the hint shows.
        if (hint.minifyDelay > 0) {
            handler.postDelayed(this::minify, hint.minifyDelay);
        }
    }

    /**
     * The image goes and the message moves up, smaller, under the balance; the center is free again.
     */
    private void minify() {
        // The posted call arrives even if the hint was hidden or already minified in the meantime;
        // this guard makes it do nothing unless the hint is still plainly visible.
        if (doNotShow || minified || state != HintState.Visible) {
            return;
        }
        state = HintState.Minifying;
        if (imageView != null) {
            hideView(IMAGE_POS);
        }
        if (messageView != null) {
            float density = root.getContext().getResources().getDisplayMetrics().density;
            // The transition is begun before the params change, so the move and the size change
            // animate instead of jumping.
            TransitionManager.beginDelayedTransition(root);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) messageView.getLayoutParams();
            // Both parent constraints must be removed, or the view would stay tied to the vertical
            // centre; it is then hung 8 dp below balanceContainer.
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.topToBottom = R.id.balanceContainer;
            params.topMargin = (int) (8 * density);
            messageView.setLayoutParams(params);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        minified = true;
        state = HintState.Minified;
        if (onHintSlotsChanged != null) {
            // Passes the old and new counts, matching getOccupiedSlots before and after; 6 is top
            // (4) plus centre (2) by the Hint slot codes, so moving to 4 frees the centre.
            onHintSlotsChanged.ohHintSlotsChanged(this, 6, 4);
        }
    }

    @Override
    public int getOccupiedSlots() {
        return minified ? 4 : 6;
    }
}
