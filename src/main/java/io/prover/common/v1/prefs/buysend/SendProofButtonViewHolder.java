package io.prover.common.v1.prefs.buysend;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import io.prover.common.v1.R;
import io.prover.common.view.TypedViewHolder;

/**
 * The last row of the buy list while the send form is folded: a button that opens it.
 */
public class SendProofButtonViewHolder extends TypedViewHolder {

    public SendProofButtonViewHolder(@NonNull ViewGroup parent, int viewType, @NonNull View.OnClickListener onClickListener) {
        super(parent, R.layout.v_send_proof_button, viewType);
        itemView.findViewById(R.id.sendPfButton).setOnClickListener(onClickListener);
    }
}
