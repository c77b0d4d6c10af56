/*
 * Lays out and toggles the three result action buttons (share, details, PDF) inside one
 * ConstraintLayout, either stacked bottom-up in a column with a spacer after each button or in a
 * single row with icons above the text. The orientation, visible, PDF-visibility and anchoring
 * fields are kept so that later calls can rebuild spacer visibility consistently. setOrientation
 * restyles and rewires constraints, allocateToStartOf anchors the whole block, and both finish by
 * recomputing spacer visibility from the current button visibilities.
 */
package io.prover.swypeid.gallery.check;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import io.prover.swypeid.R;
import io.prover.swypeid.view.ConstraintLayoutViewAllocator;

public class VerificationResultsButtonViewHolder {
    private final ConstraintLayout root;
    /**
     * Package-private so the owning holder can attach click listeners directly to the wrapped
     * views.
     */
    final ConstraintLayoutViewAllocator<TextView> getPdfButton;
    final ConstraintLayoutViewAllocator<TextView> detailsButton;
    final ConstraintLayoutViewAllocator<TextView> shareButton;
    private final ConstraintLayoutViewAllocator<View> spacer1;
    private final ConstraintLayoutViewAllocator<View> spacer2;
    private final ConstraintLayoutViewAllocator<View> spacer3;
    /**
     * Starts as VERTICAL; only VERTICAL and HORIZONTAL trigger a relayout in setOrientation, other
     * values are stored but change nothing else.
     */
    private int orientation = LinearLayout.VERTICAL;
    private boolean visible = true;
    private boolean getPdfButtonVisible = true;
    /**
     * True while the block's end is tied to the parent's end; spacer3 is shown only in this case
     * and only for the vertical layout.
     */
    private boolean isToRightOfParent = true;

    VerificationResultsButtonViewHolder(ConstraintLayout root) {
        this.root = root;
        getPdfButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.getPdfButton));
        detailsButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.detailsButton));
        shareButton =  new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.shareButton));
        spacer1 = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.spacer1));
        spacer2 = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.spacer2));
        spacer3 = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.spacer3));
    }

    /**
     * Each spacer copies the visibility of the button it follows (spacer1 from share, spacer2 from
     * details, spacer3 from PDF), so a GONE button also removes its gap; passing false hides all
     * three.
     */
    private void setShowSpacers(boolean showSpacers) {
        if(showSpacers) {
            spacer1.view.setVisibility(shareButton.view.getVisibility());
            spacer2.view.setVisibility(detailsButton.view.getVisibility());
            spacer3.view.setVisibility(getPdfButton.view.getVisibility());
        } else {
            spacer1.view.setVisibility(View.GONE);
            spacer2.view.setVisibility(View.GONE);
            spacer3.view.setVisibility(View.GONE);
        }
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Showing the block also marks the PDF button as visible, so a caller that wants it hidden
        // must call setGetPdfButtonVisible after this.
        this.getPdfButtonVisible = visible;
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible) {
            // Spacers only belong to the column layout; in a row they would add unwanted gaps.
            setShowSpacers(orientation == LinearLayout.VERTICAL);
        } else {
            setShowSpacers(false);
        }
    }
    
    void setGetPdfButtonVisible(boolean getPdfButtonVisible) {
        this.getPdfButtonVisible = getPdfButtonVisible;
        if(getPdfButtonVisible) {
            getPdfButton.view.setVisibility(View.VISIBLE);
            // Example: vertical layout anchored to the start of another view gives
            // isToRightOfParent false, so spacer3 stays GONE even though the PDF button shows.
            boolean showSpacer3 = orientation == LinearLayout.VERTICAL && isToRightOfParent;
            spacer3.view.setVisibility(showSpacer3 ? View.VISIBLE : View.GONE);
        } else {
            getPdfButton.view.setVisibility(View.GONE);
            spacer3.view.setVisibility(View.GONE);
        }
    }

    private void setIconsAtStart() {
        setIconsAtStart(getPdfButton.view, R.drawable.ic_download_pdf);
        setIconsAtStart(detailsButton.view, R.drawable.ic_info);
        setIconsAtStart(shareButton.view, R.drawable.ic_share);
    }

    private void setIconsAtTop() {
        setIconsAtTop(getPdfButton.view, R.drawable.ic_download_pdf);
        setIconsAtTop(detailsButton.view, R.drawable.ic_info);
        setIconsAtTop(shareButton.view, R.drawable.ic_share);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if(orientation == LinearLayout.HORIZONTAL) {
            setIconsAtTop();
            setShowSpacers(false);
            allocateHorizontally();
            // Converts 8 dp to pixels; at density 2.0 this is 16 px, applied to left, right and
            // bottom but not top.
            int padding8pxInDp = (int) (8 * root.getResources().getDisplayMetrics().density);
            root.setPadding(padding8pxInDp, 0, padding8pxInDp, padding8pxInDp);
        } else if(orientation == LinearLayout.VERTICAL) {
            setIconsAtStart();
            // Spacers follow the current visible flag, so a hidden block keeps its spacers hidden
            // when switched to vertical.
            setShowSpacers(visible);
            allocateVertically();
        }
    }

    public void allocateToStartOf(View view) {
        // A null view means anchor to the parent's end; any other view means sit just before that
        // view's start.
        isToRightOfParent = view == null;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) root.getLayoutParams();
        if(view == null) {
            lp.endToEnd = ConstraintSet.PARENT_ID;
            lp.endToStart = ConstraintSet.UNSET;
        } else {
            lp.endToEnd = ConstraintSet.UNSET;
            lp.endToStart = view.getId();
        }
        root.setLayoutParams(lp);
        // Re-runs the PDF visibility logic because spacer3 depends on the isToRightOfParent value
        // just changed.
        setGetPdfButtonVisible(getPdfButtonVisible);
    }

    /**
     * Builds the column from the bottom: share first, then each following spacer or button is
     * passed the view placed just before it, ending with spacer3 above the PDF button.
     */
    private void allocateVertically() {
        shareButton.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        spacer1.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, shareButton, shareButton);
        spacer1.centerHorizontalTo(shareButton);

        detailsButton.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, spacer1, spacer1);
        spacer2.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, detailsButton, detailsButton);

        getPdfButton.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, spacer2, spacer2);
        spacer3.allocate(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, getPdfButton, getPdfButton);
    }

    /**
     * Chains share, details and PDF from the parent's start to its end, each topped to the parent;
     * every other start, end and bottom link is set to UNSET so constraints left over from the
     * column layout cannot conflict.
     */
    private void allocateHorizontally() {
        ConstraintLayout.LayoutParams shareButtonLp = shareButton.lp();
        ConstraintLayout.LayoutParams detailsButtonLp = detailsButton.lp();
        ConstraintLayout.LayoutParams getPdfButtonLp = getPdfButton.lp();
        shareButtonLp.startToStart = ConstraintSet.PARENT_ID;
        shareButtonLp.startToEnd = ConstraintSet.UNSET;
        shareButtonLp.endToEnd = ConstraintSet.UNSET;
        shareButtonLp.endToStart = detailsButton.view.getId();
        shareButtonLp.bottomToTop = ConstraintSet.UNSET;
        shareButtonLp.bottomToBottom = ConstraintSet.UNSET;
        shareButtonLp.topToTop = ConstraintSet.PARENT_ID;

        detailsButtonLp.startToStart = ConstraintSet.UNSET;
        detailsButtonLp.startToEnd = shareButton.view.getId();
        detailsButtonLp.endToEnd = ConstraintSet.UNSET;
        detailsButtonLp.endToStart = getPdfButton.view.getId();
        detailsButtonLp.bottomToTop = ConstraintSet.UNSET;
        detailsButtonLp.bottomToBottom = ConstraintSet.UNSET;
        detailsButtonLp.topToTop = ConstraintSet.PARENT_ID;

        getPdfButtonLp.startToStart = ConstraintSet.UNSET;
        getPdfButtonLp.startToEnd = detailsButton.view.getId();
        getPdfButtonLp.endToEnd = ConstraintSet.PARENT_ID;
        getPdfButtonLp.endToStart = ConstraintSet.UNSET;
        getPdfButtonLp.bottomToTop = ConstraintSet.UNSET;
        getPdfButtonLp.bottomToBottom = ConstraintSet.UNSET;
        getPdfButtonLp.topToTop = ConstraintSet.PARENT_ID;

        shareButton.view.setLayoutParams(shareButtonLp);
        detailsButton.view.setLayoutParams(detailsButtonLp);
        getPdfButton.view.setLayoutParams(getPdfButtonLp);
    }

    /**
     * Column styling: icon before the text, width 0 so the constraints decide it, height three
     * times 16 dp (96 px at density 2.0), no side margins and no width cap.
     */
    private void setIconsAtStart(TextView textView, int resource) {
        int padding16dp = (int) (16 * root.getResources().getDisplayMetrics().density);
        Drawable drawable = getDrawable(resource);
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
        textView.setCompoundDrawablePadding(padding16dp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(padding16dp, 0, padding16dp, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        lp.height = padding16dp * 3;
        lp.width = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        lp.matchConstraintMaxWidth = 0;
        textView.setLayoutParams(lp);
    }

    /**
     * Row styling: icon above the text, 8 dp padding and side margins, wrap-content height, and
     * width limited to 96 dp (192 px at density 2.0).
     */
    private void setIconsAtTop(TextView textView, int resource) {
        float density = root.getResources().getDisplayMetrics().density;
        int padding8px = (int) (8 * density);
        Drawable drawable = getDrawable(resource);
        // setCompoundDrawables does not set bounds itself, which is why getDrawable sizes each
        // drawable first.
        textView.setCompoundDrawables(null, drawable, null, null);
        textView.setCompoundDrawablePadding(padding8px);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        textView.setPadding(padding8px, padding8px, padding8px, padding8px);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        lp.width = 0;
        lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        lp.leftMargin = padding8px;
        lp.rightMargin = padding8px;
        lp.matchConstraintMaxWidth = (int) (96 * density);
        textView.setLayoutParams(lp);
    }

    private Drawable getDrawable(int resource) {
        Drawable drawable = root.getResources().getDrawable(resource);
        // Bounds at the intrinsic size are needed for both compound-drawable setters used here;
        // without them the icon would not be drawn at its natural size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
