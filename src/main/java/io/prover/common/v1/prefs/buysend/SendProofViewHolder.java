package io.prover.common.v1.prefs.buysend;

import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.utils.ByteLengthFilter;
import io.prover.common.v1.utils.InputTextWatcher;
import io.prover.common.view.TypedViewHolder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The send form: address, amount (typed or a share of the balance), message and the send button.
 * SendProofModel checks the input and sends; this holder shows what it reports.
 */
public class SendProofViewHolder extends TypedViewHolder {
    /**
     * The message goes with the transfer; it is capped in UTF-8 bytes.
     */
    private static final int MAX_MESSAGE_BYTES = 1024;
    /**
     * Input is checked once typing pauses this long, or when the field loses focus.
     */
    private static final long INPUT_PAUSE_MS = 700;

    private final TextInputLayout addressLayout;
    private final TextInputLayout amountLayout;
    private final EditText addressView;
    private final EditText amountView;
    private final EditText messageView;
    private final TextView feeView;
    private final TextView sentView;
    private final Button sendButton;
    private final SendProofModel model;

    public SendProofViewHolder(@NonNull ViewGroup parent, @NonNull LifecycleOwner lifecycleOwner, int viewType) {
        super(parent, R.layout.v_send_proof, viewType);
        addressLayout = itemView.findViewById(R.id.addressInputLayout);
        amountLayout = itemView.findViewById(R.id.amountInputLayout);
        addressView = addressLayout.getEditText();
        amountView = amountLayout.getEditText();
        messageView = ((TextInputLayout) itemView.findViewById(R.id.messageInputLayout)).getEditText();
        feeView = itemView.findViewById(R.id.feeView);
        sentView = itemView.findViewById(R.id.sentView);
        sendButton = itemView.findViewById(R.id.sendButton);

        messageView.setFilters(new InputFilter[]{new ByteLengthFilter(MAX_MESSAGE_BYTES, StandardCharsets.UTF_8)});

        model = new SendProofModel(parent.getContext(), lifecycleOwner, this);

        new InputTextWatcher(addressLayout, INPUT_PAUSE_MS, focusChanged -> getAddress(true));
        new InputTextWatcher(amountLayout, INPUT_PAUSE_MS, focusChanged -> getAmount(true));
        itemView.findViewById(R.id.percent25).setOnClickListener(v -> model.setPercent(25));
        itemView.findViewById(R.id.percent50).setOnClickListener(v -> model.setPercent(50));
        itemView.findViewById(R.id.percent100).setOnClickListener(v -> model.setPercent(100));
        sendButton.setOnClickListener(v -> model.doSend(false));
        fillSendButton(null, false);
    }

    private Locale locale() {
        return itemView.getResources().getConfiguration().locale;
    }

    /**
     * Shows an amount the model chose (a share of the balance).
     */
    public void setAmount(@NonNull Coins amount) {
        amountView.setText(amount.toDecimalString(Locale.US));
        model.setAmount(amount, false);
    }

    public void setSent(@NonNull Coins sent) {
        sentView.setText(itemView.getResources().getString(R.string.sent_s_pf, sent.toDecimalString(locale())));
        sentView.setVisibility(View.VISIBLE);
        amountView.setText("");
        fillSendButton(null, false);
    }

    public void setFee(@NonNull Coins fee) {
        feeView.setText(itemView.getResources().getString(R.string.fee_s_pf, fee.toDecimalString(locale())));
    }

    public void fillSendButton(@Nullable Coins amount, boolean enabled) {
        Resources resources = itemView.getResources();
        sendButton.setText(amount == null
                ? resources.getString(R.string.send)
                : resources.getString(R.string.send_s_pf, amount.toDecimalString(locale())));
        sendButton.setEnabled(enabled);
    }

    public void setAmountError(String error) {
        amountLayout.setError(error);
    }

    public void setAddressError(String error) {
        addressLayout.setError(error);
    }

    /**
     * The typed amount in micro-PF units, or null when the field is empty or not a number. It is
     * handed to the model first; fromMe makes the model show its errors.
     */
    @Nullable
    public Coins getAmount(boolean fromMe) {
        Coins amount;
        try {
            BigDecimal pf = new BigDecimal(amountView.getText().toString().trim().replace(',', '.'));
            amount = new Coins(pf.movePointRight(6).toBigInteger(), 6);
        } catch (NumberFormatException e) {
            amount = null;
        }
        model.setAmount(amount, fromMe);
        return amount;
    }

    /**
     * The typed address, handed to the model first; fromMe makes the model show its errors.
     */
    @NonNull
    public String getAddress(boolean fromMe) {
        String address = addressView.getText().toString().trim();
        model.setAddress(address, fromMe);
        return address;
    }

    @NonNull
    public String getMessage() {
        return messageView.getText().toString();
    }

    /**
     * Asks whether to send without a message; "send" sends anyway.
     */
    public void showEmptyMessageAlert() {
        new AlertDialog.Builder(itemView.getContext())
                .setTitle(R.string.empty_message_title)
                .setMessage(R.string.empty_message_text)
                .setPositiveButton(R.string.send, (dialog, which) -> model.doSend(true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
