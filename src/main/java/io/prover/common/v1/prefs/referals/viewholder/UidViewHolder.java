/*
 * Shows the user's own referral code and lets them copy it to the clipboard with a toast, or share
 * an invite link built from it through the system chooser. Both actions read the user stored by
 * setUser and do nothing until it has been called.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import io.prover.common.util.Util;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.view.TypedViewHolder;

public class UidViewHolder extends TypedViewHolder {
    private final TextView uidTextView;
    private IReferralUser user;

    public UidViewHolder(
        @NonNull ViewGroup viewGroup,
        int viewType
    ) {
        super(viewGroup, R.layout.p_referral_uid, viewType);
        uidTextView = (TextView) itemView.findViewById(R.id.uidText);

        // listeners
        itemView.findViewById(R.id.copyButton).setOnClickListener(this::copyCode);
        itemView.findViewById(R.id.shareButton).setOnClickListener(this::shareCode);
    }

    public void setUser(@NonNull final IReferralUser user) {
        this.user = user;
        uidTextView.setText(user.getCode());
    }

    private void copyCode(final View view) {
        if (user != null) {
            Util.copyToClipboard(view.getContext(), user.getCode());
            Toast.makeText(view.getContext(), R.string.code_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareCode(final View view) {
        if (user != null) {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Sends plain text through ACTION_SEND with the code appended as the invite query
            // value, and createChooser asks the user to pick the app each time.
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.referrals.example/?invite=" + user.getCode());
            view.getContext().startActivity(Intent.createChooser(sendIntent, view.getResources().getString(R.string.share_using)));
        }
    }
}
