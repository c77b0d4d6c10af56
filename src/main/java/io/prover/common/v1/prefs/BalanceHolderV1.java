/*
 * Shows the user's balance in a currency they pick, inside a layout that is inflated into the
 * given container. The constructor adds a radio button for each currency after the first and tags
 * it with its currency. It also tags the Proof button from the layout, and wires the buttons and
 * taps on either balance text to change the checked currency. Balance data comes from the
 * transport's balance observable through onBalanceUpdated. That method caches it, so a currency
 * switch re-renders from the cache without a new request. refresh requests an update, and billing
 * consume events request one too between onActivityResume and onActivityPause.
 */
package io.prover.common.v1.prefs;

import android.text.TextPaint;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.ConsumeResponseListener;

import io.prover.common.R;
import io.prover.common.prefs.BalanceHolder;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.utils.CurrencyUtil;

/**
 * A {@link BalanceHolder} that shows the balance in a selectable currency.
 */
public class BalanceHolderV1 extends BalanceHolder {

    /**
     * Secondary text that onBalanceUpdated fills with whichever amount string, over all currencies
     * and the null case, measures widest in its own paint.
     */
    private final TextView balanceView2;
    private final RadioGroup currenciesRadioGroup;

    /**
     * Last non-null balance received; until it is set, updateBalance leaves the text unchanged, so
     * switching currency before the first response has no visible effect.
     */
    private IBalance balance;

    public BalanceHolderV1(@NonNull FrameLayout container, @NonNull ImageView refreshView, @NonNull final LifecycleOwner lifecycleOwner) {
        // The layout has to be inflated and attached before the superclass gets its balance view
        // and before the container lookups below can find their views.
        super(inflate(container).findViewById(R.id.balanceView), refreshView);

        balanceView2 = (container.findViewById(io.prover.common.v1.R.id.balanceView2));
        currenciesRadioGroup = container.findViewById(io.prover.common.v1.R.id.currencies);
        
        // Saved currency preference, read here so the matching generated button starts checked.
        final Currency currentCurrency = CurrencyUtil.getCurrency(this.balanceView2.getContext());
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(currenciesRadioGroup.getContext(), io.prover.common.v1.R.style.Wallet_PrefsTitleCurrency);
        CompoundButton.OnCheckedChangeListener listener = BalanceHolderV1.this::onCurrencyCheckChanged;
        Currency[] currencies = Currency.values();
        // the first currency gets no generated button
        for (int i = 1; i < currencies.length; i++) {
            Currency curr = currencies[i];
            RadioButton radioButton = new RadioButton(themeWrapper);
            radioButton.setText(curr.getSystemCurrency().getSymbol());
            // RadioGroup checks and reports buttons by id, and showNextCurrency cycles by id, so
            // every generated button needs a unique one.
            radioButton.setId(View.generateViewId());
            radioButton.setTag(curr);
            if (curr == currentCurrency) {
                // The button is checked before the listener is attached, so this initial selection
                // neither re-saves the preference nor renders a balance.
                radioButton.setChecked(true);
            }
            this.currenciesRadioGroup.addView(radioButton);

            radioButton.setOnCheckedChangeListener(listener);
        }

        // The Proof button comes from the layout rather than the loop, so it gets its tag and
        // listener here to behave like the generated buttons.
        RadioButton radioButton = this.currenciesRadioGroup.findViewById(io.prover.common.v1.R.id.currencyPf);
        radioButton.setTag(Currency.Proof);
        radioButton.setOnCheckedChangeListener(listener);

        this.balanceView.setOnClickListener(BalanceHolderV1.this::showNextCurrency);
        this.balanceView2.setOnClickListener(BalanceHolderV1.this::showNextCurrency);

        // The observation is bound to lifecycleOwner, so updates stop when that owner is
        // destroyed.
        ProverTransport.getInstance(this.balanceView.getContext()).balance.observe(lifecycleOwner, BalanceHolderV1.this::onBalanceUpdated);
    }

    private static ViewGroup inflate(@NonNull FrameLayout container) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(io.prover.common.v1.R.layout.v_multi_balance, container, false);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        container.addView(root, params);
        return root;
    }

    /**
     * Advances the radio group to the next child and wraps at the end: with 3 children and index 2
     * checked, nextPosition 3 is not below 3 and becomes 0. With nothing checked it falls back to
     * the Proof button.
     */
    private void showNextCurrency(View v) {
        int checkedId = this.currenciesRadioGroup.getCheckedRadioButtonId();
        if (-1 != checkedId) {
            View checked = this.currenciesRadioGroup.findViewById(checkedId);
            int currentPosition = this.currenciesRadioGroup.indexOfChild(checked);
            int nextPosition = currentPosition + 1;
            if (nextPosition >= this.currenciesRadioGroup.getChildCount()) {
                nextPosition = 0;
            }
            View nextChild = this.currenciesRadioGroup.getChildAt(nextPosition);
            this.currenciesRadioGroup.check(nextChild.getId());
        } else {
            this.currenciesRadioGroup.check(io.prover.common.v1.R.id.currencyPf);
        }
    }

    /**
     * Both the unchecked and the newly checked button call this, so only the checked one acts. A
     * currency tag renders and saves that currency; a button without one renders the null-currency
     * amount and saves nothing.
     */
    private void onCurrencyCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Object tag = buttonView.getTag();
            if (tag instanceof Currency) {
                Currency currency = (Currency) tag;
                this.updateBalance(currency);
                CurrencyUtil.saveCurrency(this.balanceView.getContext(), currency);
            } else {
                this.updateBalance(null);
            }


        }
    }

    @Override
    public void refresh() {
        // The listener registered here is removed in onBalanceUpdated once a non-null balance
        // arrives.
        ProverTransport.getInstance(this.balanceView.getContext()).addNetworkListener(BalanceHolderV1.this);
        ProverTransport.getInstance(this.balanceView.getContext()).balance.update(true);
    }

    /**
     * Balance request done
     */
    @SuppressWarnings("unused")
    @MainThread
    public void onBalanceUpdated(final IBalance balance) {
        // A null balance is ignored entirely, so the network listener stays registered and the
        // refresh animation keeps running.
        if (balance == null) return;
        ProverTransport.getInstance(this.balanceView.getContext()).removeNetworkListener(BalanceHolderV1.this);

        this.balance = balance;

        this.shouldAnimate = false;
        this.stopRefreshBalanceAnimation();

        TextPaint textPaint = this.balanceView2.getPaint();

        // Starts from the null-currency string and keeps any longer one: if it measures 60px and
        // one currency's string 75px, the 75px string is shown.
        String targetStringValue = balance.getAmountString(null);
        float targetValue = textPaint.measureText(targetStringValue);
        for (Currency curr : Currency.values()) {
            String s = this.balance.getAmountString(curr);
            float length = textPaint.measureText(s);
            if (length > targetValue) {
                targetValue = length;
                targetStringValue = s;
            }
        }
        this.balanceView2.setText(targetStringValue);

        // Re-renders the main view with the currently checked currency so it reflects the new
        // balance.
        int checkedId = this.currenciesRadioGroup.getCheckedRadioButtonId();
        if (-1 != checkedId) {
            View checked = this.currenciesRadioGroup.findViewById(checkedId);
            if (null != checked) {
                Object tag = checked.getTag();
                this.updateBalance((tag instanceof Currency) ? (Currency) tag : null);
            }
        }
    }

    private void updateBalance(Currency currency) {
        if (null != this.balance) {
            this.balanceView.setText(this.balance.getAmountString(currency));
        }
    }

    @Override
    public void onActivityPause() {
        // Paired with onActivityResume, so consumed purchases refresh the balance only while the
        // activity is resumed.
        BillingController.INSTANCE.removeConsumeListener(BalanceHolderV1.this.consumeResponseListener);
    }

    @Override
    public void onActivityResume() {
        BillingController.INSTANCE.addConsumeListener(BalanceHolderV1.this.consumeResponseListener);
    }
    
    /**
     * After a billing consume completes, it requests a fresh balance, which reaches
     * onBalanceUpdated through the observer.
     */
    private final ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
        ProverTransport.getInstance(BalanceHolderV1.this.balanceView.getContext()).balance.update(true);
    };
}
