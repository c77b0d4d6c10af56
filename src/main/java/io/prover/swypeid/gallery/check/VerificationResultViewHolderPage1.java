/*
 * Fills the first verification page with the status of each check (file hash, montage, swype code
 * and QR code), plus a row shown only when the reply is cached. setVerificationResult derives each
 * status from the reply and passes it to one setter per row, which sets the text and, in most
 * states, an OK or NOT_OK color. The refresh listener given at construction is attached to the
 * cached-status view.
 */
package io.prover.swypeid.gallery.check;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

public class VerificationResultViewHolderPage1 extends TypedViewHolder {
    /**
     * These are opaque ARGB colors: NOT_OK marks a bad outcome and OK a good one.
     */
    private static final int COLOR_NOT_OK = 0xffd40072;
    private static final int COLOR_OK = 0xff7ed321;

    // Application logic details
    private VerificationResultReply result;

    // View classes
    private final ViewGroup root;
    private final TextView fileHashStatusView;
    private final TextView fileMontageStatusView;
    private final TextView swypeCodeStatusView;
    private final TextView qrCodeStatus;
    private final TextView cachedStatusView;
    // Row views
    private final View cachedRowView;
    private final View fileHashRow;
    private final View fileMontageRow;
    private final View swypeCodeRow;
    private final View qrCodeRow;

    VerificationResultViewHolderPage1(ViewGroup parent, OnRefreshButtonClickListener onRefreshButtonClickListener) {
        super(parent, R.layout.verify_details_page1, R.layout.verify_details_page1);
        root = ((ViewGroup)itemView);

        cachedStatusView = root.findViewById(R.id.resultCachedStatus);
        fileHashStatusView = root.findViewById(R.id.fileHashStatus);
        fileMontageStatusView = root.findViewById(R.id.fileMontageStatus);
        swypeCodeStatusView = root.findViewById(R.id.swypeCodeStatus);
        qrCodeStatus = root.findViewById(R.id.qrCodeStatus);

        cachedRowView = root.findViewById(R.id.resultCachedRow);
        fileHashRow = root.findViewById(R.id.fileHashRow);
        fileMontageRow = root.findViewById(R.id.fileMontageRow);
        swypeCodeRow = root.findViewById(R.id.swypeCodeRow);
        qrCodeRow = root.findViewById(R.id.qrCodeRow);

        // The method reference evaluates the listener right away, so a null listener throws
        // NullPointerException while the holder is being built.
        cachedStatusView.setOnClickListener(onRefreshButtonClickListener::onRefreshButtonClick);
    }

    void setVerificationResult(VerificationResultReply result) {
        this.result = result;

        // The hash counts as found when the reply has a submit transaction, and the file counts as
        // signed when the clapperboard info is non-null.
        setFileHashFound(result.submitTransactionInfo != null, result.clapperboardCodeInfo != null);
        setHasMontage(result.hasMontage);
        setSwypeCodeStatus(result.isSwypeCodeFound(), result.isSwypeCodeNeeded());
        setQrCodeStatus(result.clapperboardCodeInfo != null);
        // The cached row is visible only when the reply reports a cached result, and it is hidden
        // in every other case.
        cachedRowView.setVisibility(
                !result.isCached() ? View.GONE : View.VISIBLE
        );
    }

    /**
     * When the hash is not found but the file is signed, the not-found text keeps its current
     * color instead of turning NOT_OK.
     */
    private void setFileHashFound(boolean found, boolean isSigned) {
        fileHashStatusView.setText(found ? R.string.found : R.string.not_found);
        if (found) {
            fileHashStatusView.setTextColor(COLOR_OK);
        } else if (!isSigned) {
            fileHashStatusView.setTextColor(COLOR_NOT_OK);
        }
    }

    /**
     * Shows one of three states: recognized in the OK color, not recognized in NOT_OK when a code
     * was needed, or otherwise not needed, with the color left as it was.
     */
    private void setSwypeCodeStatus(boolean found, boolean requested) {
        if (found) {
            swypeCodeStatusView.setText(R.string.recognized);
            swypeCodeStatusView.setTextColor(COLOR_OK);
        } else if (requested) {
            swypeCodeStatusView.setText(R.string.not_recognized);
            swypeCodeStatusView.setTextColor(COLOR_NOT_OK);
        } else {
            swypeCodeStatusView.setText(R.string.not_needed);
        }
    }

    /**
     * The colors are inverted here because a montage is a bad outcome: found is shown in NOT_OK
     * and not found in OK.
     */
    private void setHasMontage(boolean hasMontage) {
        if (hasMontage) {
            fileMontageStatusView.setText(R.string.found);
            fileMontageStatusView.setTextColor(COLOR_NOT_OK);
        } else {
            fileMontageStatusView.setText(R.string.not_found);
            fileMontageStatusView.setTextColor(COLOR_OK);
        }
    }

    /**
     * Without clapperboard info, the whole QR row is hidden instead of showing a not-found text.
     */
    private void setQrCodeStatus(boolean found) {
        if (found) {
            qrCodeStatus.setText(R.string.recognized);
            qrCodeStatus.setTextColor(COLOR_OK);
        } else {
            qrCodeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the cached-status view is tapped, with the tapped view as the argument.
     */
    public interface OnRefreshButtonClickListener {
        void onRefreshButtonClick(View view);
    }
}
