/*
 * Binds the referrer row: a text field for an e-mail or code, apply and cancel buttons, and a
 * progress view, all driven by the fields of a ReferrerModel. Focusing the field sets showButtons
 * and asks the adapter to rebind, and setReferrer then shows the buttons. Cancel clears the flag
 * and the pending value, and apply passes the text to doSetReferrer. The holder mostly edits model
 * fields and relies on notifyItemChanged to rebind, so setReferrer must run before any focus
 * event.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.util.Util;
import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.prefs.referals.model.ReferrerModel;
import io.prover.common.view.TypedViewHolder;

public class ReferrerViewHolder extends TypedViewHolder {
    private final TextInputLayout referrerInputLayout;
    private final EditText referrerEditText;
    private final Button applyButton;
    private final Button cancelButton;
    private final View progressView;

    /**
     * Main-thread handler that restores focusability after a delay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ReferrerModel referrer;
    private ReferralsRecyclerViewAdapter adapter;

    public ReferrerViewHolder(
        @NonNull ViewGroup viewGroup,
        int viewType,
        @NonNull ReferralsRecyclerViewAdapter adapter
    ) {
        super(viewGroup, R.layout.p_referral_referrer_id, viewType);
        this.adapter = adapter;

        referrerInputLayout = (TextInputLayout) itemView.findViewById(R.id.referralIdInputLayout);
        applyButton = (Button) itemView.findViewById(R.id.buttonApply);
        cancelButton = (Button) itemView.findViewById(R.id.buttonCancel);
        progressView = itemView.findViewById(R.id.progressView);
        referrerEditText = referrerInputLayout.getEditText();

        // buttons and listeners
        applyButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        applyButton.setOnClickListener(this::apply);
        cancelButton.setOnClickListener(this::doCancel);
        referrerEditText.setOnFocusChangeListener(this::onInputFocusChanged);
    }

    private void onInputFocusChanged(View view, boolean hasFocus) {
        // Only the first focus while the buttons are hidden sets the flag, so repeated focus
        // events do not cause repeated rebinds.
        if (hasFocus && !referrer.showButtons) {
            referrer.showButtons = true;
            final ViewParent parent = itemView.getParent();
            if (parent instanceof RecyclerView) {
                ((RecyclerView) parent).smoothScrollToPosition(0);
            }
            try {
                // RecyclerView throws IllegalStateException if notified while it computes layout
                // or scrolls, which can happen during a focus change; the rebind is then skipped.
                adapter.notifyItemChanged(getAdapterPosition());
            } catch (IllegalStateException ignored) {
                // just ignore
            }
        }
    }

    private void doCancel(final View v) {
        Util.hideKeyboard(itemView);
        // Keyboard is hidden even when no change is pending; the model is touched only while
        // buttons are showing.
        if (referrer != null && referrer.showButtons) {
            referrer.showButtons = false;
            referrer.changingReferrerTo = null;
            try {
                adapter.notifyItemChanged(getAdapterPosition());
            } catch (IllegalStateException ignored) {
                // just ignore
            }
        }
    }

    private void apply(final View v) {
        Util.hideKeyboard(v);
        // The text is sent as typed, and the model decides whether it is an e-mail or a code.
        final String code = referrerEditText.getText().toString();
        if (referrer != null) {
            referrer.doSetReferrer(this, code);
        }
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void setReferrer(@NonNull final ReferrerModel referrer) {
        this.referrer = referrer;

        // edit text focus and focusability
        if (referrer.showButtons) {
            applyButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            referrerEditText.requestFocus();
        } else {
            // prevent re-apply focus from it's own
            referrerEditText.setFocusable(false);
            referrerEditText.setFocusableInTouchMode(false);

            // hide buttons and the keyboard
            applyButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            Util.hideKeyboard(referrerEditText);

            // return focusability
            handler.postDelayed(() -> {
                referrerEditText.setFocusable(true);
                referrerEditText.setFocusableInTouchMode(true);
            }, 500);
        }

        // update text
        if (referrer.changingReferrerTo == null && referrer.referrer != null) {
            referrerEditText.setText(referrer.referrer.getCode());
        } else {
            referrerEditText.setText(referrer.changingReferrerTo);
        }

        // update progress state
        if (referrer.showProgress) {
            showProgress();
        } else {
            hideProgress();
        }
    }
}
