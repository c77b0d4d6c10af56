/*
 * Drives the video verification screen through its stages: connecting, uploading with a percentage
 * ring, server checking, then a result or an error. The int state field (0 start or reset, 1
 * uploading, 2 checking, 3 result shown, 4 error) together with the last reply lets
 * applyLayoutForOrientation re-run the stage-specific UI after switching between portrait and
 * landscape constraints. Status messages alternate between two text views so each change can be
 * animated. Click handlers are registered through chained on* methods and are attached to buttons
 * only when the matching stage begins.
 */
package io.prover.swypeid.gallery.check;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;

import io.prover.common.model.IOpenable;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.widget.CircularProgressGradientDrawable;
import io.prover.swypeid.R;
import io.prover.swypeid.gallery.VideoFile;
import io.prover.swypeid.view.WrapContentViewPager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

class VerificationViewHolder {
    private final ViewGroup root;

    private final ImageView statusImageView;
    private final TextView statusText;
    private final TextView statusText2;
    /**
     * Whichever of statusText or statusText2 is currently shown; starts as statusText.
     */
    private TextView currentStatusText;
    private final TextView progressText;
    private final ImageView videoPreviewImageView;
    private final Button bottomButton;
    private final ViewGroup bottomContainer;
    private final View retryButton;
    private final View retryButton2;
    private final View spacer4;

    private final WrapContentViewPager resultsPager;
    private final CircleIndicator resultsPagerInficator;
    private final VerificationResultsButtonViewHolder resultsButtons;
    private final StatusImageBackgroundDrawableHolder statusBackground;

    /**
     * File used for the upload status text and size; setVideoFile only loads a preview image and
     * does not replace this field.
     */
    private final VideoFile videoFile;

    private final ViewBlinker blinker;
    private final CircularProgressGradientDrawable progressDrawable;

    private ThrottleClick cancelClickListener;
    private ThrottleClick checkAnotherListener;
    private View.OnClickListener retryClickListener;
    /**
     * 0 after start or while a result is being applied, 1 uploading, 2 uploaded and checking, 3
     * result shown, 4 error.
     */
    private int state = 0;
    /**
     * Kept so a relayout can redraw the result; reset to null on each new verification.
     */
    private VerificationResultReply result;

    VerificationViewHolder(ViewGroup root, VideoFile videoFile) {
        this.root = root;
        statusImageView = root.findViewById(R.id.statusImageView);
        statusText = root.findViewById(R.id.statusText);
        statusText2 = root.findViewById(R.id.statusText2);
        progressText = root.findViewById(R.id.progressText);
        videoPreviewImageView = root.findViewById(R.id.imageView);

        bottomButton = root.findViewById(R.id.bottomButton);
        bottomContainer = root.findViewById(R.id.bottomContainer);
        retryButton = root.findViewById(R.id.retryButton);
        retryButton2 = root.findViewById(R.id.retryButton2);
        spacer4 = root.findViewById(R.id.spacer4);

        blinker = new ViewBlinker(root.findViewById(R.id.logoTitle));
        resultsPager = root.findViewById(R.id.resultsPager);
        resultsPagerInficator = root.findViewById(R.id.resultsPagerIndicator);
        statusBackground = new StatusImageBackgroundDrawableHolder(root.getContext());
        resultsButtons = new VerificationResultsButtonViewHolder(root.findViewById(R.id.resultButtons));
        this.videoFile = videoFile;

        float displayDensity = root.getResources().getDisplayMetrics().density;
        progressDrawable = new CircularProgressGradientDrawable(root.getContext());
        progressDrawable.setStrokeWidth(4 * displayDensity);
        // A one-pixel horizontal gradient repeated with MIRROR tiling, giving the progress ring
        // alternating colour bands across its width.
        progressDrawable.setShader(new LinearGradient(0, 0, 1, 0,
                0xffff0072,
                0xff6000ff,
                Shader.TileMode.MIRROR));

        currentStatusText = statusText;
        // Keeps two pages on each side of the current one alive in the results pager.
        resultsPager.setOffscreenPageLimit(2);
        statusImageView.setBackground(statusBackground.drawable);
    }

    /**
     * Loads the preview image only; the upload status text still reads the file passed to the
     * constructor.
     */
    VerificationViewHolder setVideoFile(VideoFile videoFile) {
        Glide.with(videoPreviewImageView)
                .load(videoFile.file)
                .into(videoPreviewImageView);
        return this;
    }

    VerificationViewHolder onRetry(Runnable runnable) {
        // One listener object is shared by both retry buttons; onVerificationError later attaches
        // the same object to the bottom button, and the results pager adapter calls it too.
        retryClickListener = new ThrottleClick(runnable);
        retryButton.setOnClickListener(retryClickListener);
        retryButton2.setOnClickListener(retryClickListener);
        return this;
    }

    VerificationViewHolder onShare(Runnable runnable) {
        resultsButtons.shareButton.view.setOnClickListener(new ThrottleClick(runnable));
        return this;
    }

    VerificationViewHolder onShowDetails(Runnable runnable) {
        resultsButtons.detailsButton.view.setOnClickListener(new ThrottleClick(runnable));
        return this;
    }

    VerificationViewHolder onShowPdf(Runnable runnable) {
        resultsButtons.getPdfButton.view.setOnClickListener(new ThrottleClick(runnable));
        return this;
    }

    /**
     * Only stored here; onVerificationStart attaches it to the bottom button, so it must be
     * registered before that call to take effect.
     */
    VerificationViewHolder onCancelClick(Runnable runnable) {
        cancelClickListener = new ThrottleClick(runnable);
        return this;
    }

    /**
     * Attached to the bottom button in onVerificationDone, so it must be set before a result
     * arrives.
     */
    VerificationViewHolder onCheckAnotherClick(Runnable runnable) {
        checkAnotherListener = new ThrottleClick(runnable);
        return this;
    }

    /**
     * After swapping constraints, replays the stage whose text or button choice depends on
     * orientation: uploading rebuilds its message, and a NothingFound or KnownHash result re-runs
     * onVerificationDone to show the matching retry button and spacer. Other states and
     * FoundInBlockchain results keep their current views.
     */
    void applyLayoutForOrientation(boolean animate) {
        if(animate) {
            TransitionManager.beginDelayedTransition(root);
        }
        if(isLandscape()) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
        if(state == 1) {
            onUploadStart();
        } else if(state == 3 && result != null) {
            switch (result.status) {
                case NothingFound:
                case KnownHash:
                    onVerificationDone(result);
                    break;
            }
        }
    }

    private boolean isLandscape() {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        return dm.widthPixels > dm.heightPixels;
    }

    private void applyLandscapeLayout() {
        float density = root.getResources().getDisplayMetrics().density;

        ConstraintLayout.LayoutParams pagerLp = (ConstraintLayout.LayoutParams) resultsPager.getLayoutParams();
        // Pager takes half the width and the button column is placed just before its start.
        pagerLp.matchConstraintPercentWidth = 0.5f;
        pagerLp.topMargin = (int) (8 * density);
        pagerLp.bottomToBottom = ConstraintSet.UNSET;
        resultsPager.setLayoutParams(pagerLp);

        resultsButtons.setOrientation(LinearLayout.VERTICAL);
        resultsButtons.allocateToStartOf(resultsPager);

        // Moves the status image under the subtitle only while no result is shown;
        // onVerificationDone anchors it to anchor1 instead.
        if (result == null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) statusImageView.getLayoutParams();
            lp.topToBottom = R.id.logoSubtitle;
            lp.topMargin = (int) (16 * density);
            statusImageView.setLayoutParams(lp);
        }
        // Moves the retry button's visibility to the landscape copy so that at most one of the two
        // is shown; the portrait layout does the reverse.
        retryButton2.setVisibility(retryButton.getVisibility());
        retryButton.setVisibility(View.GONE);
    }

    private void applyPortraitLayout() {
        float density = root.getResources().getDisplayMetrics().density;

        ConstraintLayout.LayoutParams pagerLp = (ConstraintLayout.LayoutParams) resultsPager.getLayoutParams();
        pagerLp.startToStart = ConstraintSet.PARENT_ID;
        pagerLp.matchConstraintPercentWidth = 1f;
        pagerLp.topMargin = (int) (24 * density);
        resultsPager.setLayoutParams(pagerLp);

        resultsButtons.setOrientation(LinearLayout.HORIZONTAL);
        resultsButtons.allocateToStartOf(null);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) statusImageView.getLayoutParams();
        lp.topToBottom = R.id.anchor1;
        lp.topMargin = 0;
        statusImageView.setLayoutParams(lp);
        retryButton.setVisibility(retryButton2.getVisibility());
        retryButton2.setVisibility(View.GONE);
    }

    /**
     * Example: with statusText current, it hides and clears statusText, shows statusText2 and
     * returns it; the next call switches back.
     */
    private TextView showNextStatusText() {
        TextView previousStatusText = currentStatusText;
        currentStatusText = previousStatusText == statusText ? statusText2 : statusText;
        previousStatusText.setVisibility(View.GONE);
        previousStatusText.setText("");
        currentStatusText.setVisibility(View.VISIBLE);
        return currentStatusText;
    }

    void blink() {
        blinker.blink();
    }

    void onVerificationStart(boolean animate) {
        // Also leaves state 0 so a relayout during connecting does not replay any stage.
        state = 0;
        result = null;
        float density = root.getResources().getDisplayMetrics().density;
        int padding16dp = (int) (16 * root.getResources().getDisplayMetrics().density);
        statusImageView.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        statusBackground.animateToStatus(StatusImageBackgroundDrawableHolder.Status.CHECKING);
        if(animate) {
            TransitionManager.beginDelayedTransition(root);
        }
        showNextStatusText().setText(R.string.connecting);
        retryButton.setVisibility(View.GONE);
        retryButton2.setVisibility(View.GONE);
        spacer4.setVisibility(View.GONE);
        resultsPager.setVisibility(View.GONE);
        resultsPagerInficator.setVisibility(View.GONE);
        resultsButtons.setVisible(false);
        progressDrawable.setProgressRotation(0f);
        // Zero trim draws an empty ring until upload progress arrives.
        progressDrawable.setStartEndTrim(0f, 0f);
        statusImageView.setImageDrawable(progressDrawable);
        bottomButton.setText(android.R.string.cancel);
        bottomButton.setOnClickListener(cancelClickListener);
        // Removes the top margin and uses padding instead; onVerificationDone swaps these back for
        // finished results.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        lp.topMargin = 0;
        bottomContainer.setLayoutParams(lp);
        bottomContainer.setPadding(0, (int) (8 * density), 0, 0);
    }

    void onUploadStart() {
        Context context = root.getContext();
        // Also reached from applyLayoutForOrientation while state is 1, so each orientation change
        // pushes a fresh message with the layout-specific line breaks.
        state = 1;
        statusBackground.animateToStatus(StatusImageBackgroundDrawableHolder.Status.CHECKING);
        TransitionManager.beginDelayedTransition(root);
        statusImageView.setImageDrawable(progressDrawable);
        // Bytes to megabytes; 3,145,728 bytes gives 3.0.
        float fileSize = videoFile.file.length() / 1024f / 1024f;
        StringBuilder builder = new StringBuilder();
        if(isLandscape()) {
            builder.append(context.getString(R.string.uploading)).append("\n").append(videoFile.file.getName()).append("\n")
                    .append(context.getString(R.string.__mb, fileSize));
        } else {
            builder.append(context.getString(R.string.uploading)).append("\n").append(videoFile.file.getName()).append("\n\n")
                    .append(context.getString(R.string.__mb, fileSize));
        }
        showNextStatusText().setText(builder);
    }

    void onFileUploadProgress(IOpenable openable, long oppened, long size) {
        // Example: 512 of 2048 bytes gives 0.25, a quarter ring and the text 25%. With size and
        // oppened both 0 the ratio is NaN, Math.round gives 0, and the equality check still moves
        // on to the uploaded stage.
        float progressPercent0to1 = oppened / (float) size;
        progressDrawable.setStartEndTrim(0f, progressPercent0to1);
        int percent0to100 = Math.round(progressPercent0to1 * 100f);
        progressText.setText(String.format(Locale.getDefault(), "%d%%", percent0to100));
        if(size == oppened) {
            onFileUploaded();
        }
    }

    void onFileUploaded() {
        // Guards against running the switch more than once, whether it comes from the final
        // progress callback or from a direct call.
        if(state != 2) {
            state = 2;
            TransitionManager.beginDelayedTransition(root);
            progressText.setText("");
            progressDrawable.start();
            statusImageView.setImageDrawable(progressDrawable);
            showNextStatusText().setText(R.string.checkingFile);
        }
    }

    void onVerificationDone(VerificationResultReply result) {
        // State is cleared before the relayout below so applyLayoutForOrientation does not
        // re-enter this method or onUploadStart.
        this.state = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, pending transitions on the root are ended before the result
            // animation begins.
            TransitionManager.endTransitions(root);
        }
        this.result = result;
        statusImageView.setPadding(0, 0, 0, 0);

        TransitionManager.beginDelayedTransition(root);
        // Below API 23 the layout is reapplied without its own animation so the result appears
        // inside the transition started just above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            applyLayoutForOrientation(false);
        }
        this.state = 3;

        videoPreviewImageView.setVisibility(View.VISIBLE);
        progressDrawable.stop();
        statusImageView.setImageDrawable(null);
        bottomButton.setText(R.string.checkAnotherFile);
        bottomButton.setOnClickListener(checkAnotherListener);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) statusImageView.getLayoutParams();
        lp.topToBottom = R.id.anchor1;
        lp.topMargin = 0;
        statusImageView.setLayoutParams(lp);

        boolean isLandscape = isLandscape();
        // The default branch returns early, so the bottom container keeps the connecting-stage
        // margin and padding while state stays 3.
        switch (result.status) {
            case NothingFound: {
                showNothingFound(isLandscape);
                break;
            }

            case KnownHash: {
                showKnownHash(isLandscape);
                break;
            }

            case FoundInBlockchain: {
                showFoundInBlockChain(result);
                break;
            }

            default: {
                showNextStatusText().setText("Done checking, but the result is unexpected. We're going to fix it in next version.");
                return;
            }
        }
        ViewGroup.MarginLayoutParams blp = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        blp.topMargin = (int) (8 * root.getResources().getDisplayMetrics().density);
        bottomContainer.setLayoutParams(blp);
        bottomContainer.setPadding(0, 0, 0, 0);
    }

    private void showNothingFound(boolean isLandscape) {
        // Picks the retry button that belongs to the current orientation, matching the swap done
        // by the landscape and portrait layouts; spacer4 is shown only in portrait.
        View bottomButton = isLandscape ? retryButton2 : retryButton;
        statusImageView.setImageResource(R.drawable.ic_prover_not_found);
        showNextStatusText().setText(R.string.checkResult_notFound);
        bottomButton.setVisibility(View.VISIBLE);
        spacer4.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }

    private void showKnownHash(boolean isLandscape) {
        View bottomButton = isLandscape ? retryButton2 : retryButton;
        statusImageView.setImageResource(R.drawable.ic_prover_server_known_hash);
        showNextStatusText().setText(R.string.checkResult_hashFound);
        bottomButton.setVisibility(View.VISIBLE);
        spacer4.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }

    /**
     * Replaces the single status text with the results pager, built from the stored result, and
     * its indicator.
     */
    private void showFoundInBlockChain(VerificationResultReply result) {
        currentStatusText.setVisibility(View.GONE);
        resultsPager.setVisibility(View.VISIBLE);
        resultsPagerInficator.setVisibility(View.VISIBLE);
        resultsPager.setAdapter(new VerificationResultOldPagerAdapter(this.result, retryClickListener::onClick));
        resultsPagerInficator.setViewPager(resultsPager);
        if(result.isAllFine()) {
            statusImageView.setImageResource(R.drawable.ic_prover_done);
            statusBackground.animateToStatus(StatusImageBackgroundDrawableHolder.Status.ALL_OK);
        } else {
            statusImageView.setImageResource(R.drawable.ic_prover_got_edit);
            statusBackground.animateToStatus(StatusImageBackgroundDrawableHolder.Status.GOT_MONTAGE);
        }
        // Must come before setGetPdfButtonVisible because setVisible marks the PDF button visible
        // again.
        resultsButtons.setVisible(true);
        resultsButtons.setGetPdfButtonVisible(result.shouldShowPdf());
    }

    void onVerificationError(Exception e) {
        // State 4 is not replayed by applyLayoutForOrientation, so an error view is left as is on
        // orientation change.
        state = 4;
        statusBackground.animateToStatus(StatusImageBackgroundDrawableHolder.Status.ERROR);
        progressDrawable.stop();
        statusImageView.setImageResource(R.drawable.ic_error);
        TransitionManager.beginDelayedTransition(root);
        showNextStatusText().setText(ErrorHelper.getErrorMessage(e, root.getContext()));
        bottomButton.setText(R.string.retry);
        bottomButton.setOnClickListener(retryClickListener);
        // Long-pressing the status text replaces the friendly message with the exception message
        // and full stack trace; it writes to whichever status text is current when pressed.
        currentStatusText.setOnLongClickListener(view -> {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            String message = "Error: " + e.getMessage() + "\n" + exceptionAsString;
            currentStatusText.setText(message);
            return true;
        });
    }
}
