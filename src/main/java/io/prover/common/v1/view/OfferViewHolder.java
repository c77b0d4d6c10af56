/*
 * Shows the swype-code order's price from the offer storage, and switches to a no-money text when
 * the known balance is below that price. Balance changes, offer updates and setVisible all rerun
 * update, which reads both values fresh and then either hides the view or sets its text. A tap
 * runs the wallet runnable when one is set.
 */
package io.prover.common.v1.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.v1.R;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.Offers;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IOffer;

import java.util.Locale;

/**
 * The price of a proof under the record button. When the balance does not cover it, it says so,
 * and a tap opens the wallet.
 */
public class OfferViewHolder {
    private final TextView offerView;
    private final AccountingV1 accounting;
    private final Activity activity;
    private Runnable showWalletRunnable;
    private boolean visible = true;

    public OfferViewHolder(TextView offerView, AccountingV1 accounting, Activity activity) {
        this.offerView = offerView;
        this.accounting = accounting;
        this.activity = activity;
        // Hidden until the first update finds a priced offer.
        offerView.setVisibility(View.GONE);
        offerView.setOnClickListener(v -> {
            if (showWalletRunnable != null) {
                showWalletRunnable.run();
            }
        });
        accounting.balance.observe((LifecycleOwner) activity, balance -> update());
        accounting.offerStorage.onOffersUpdated.add(offers -> update());
    }

    public void setShowWalletRunnable(Runnable showWalletRunnable) {
        this.showWalletRunnable = showWalletRunnable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Applies the flag at once rather than waiting for the next balance or offer change.
        update();
    }

    /**
     * Hidden while there is no offer with a price.
     */
    private void update() {
        IOffer offer = accounting.offerStorage.get(Offers.SWYPE_CODE_ORDER);
        if (!visible || offer == null || offer.maxPrice() == null) {
            offerView.setVisibility(View.GONE);
            return;
        }
        String price = offer.maxPrice().toDecimalString(Locale.getDefault());
        IBalance balance = accounting.balance.getValue();
        // A balance not read yet counts as enough, so the plain price shows; e.g. a balance of 5
        // against a price of 7 compares below zero and picks the no-money text.
        boolean noMoney = balance != null && balance.getCoins().compareTo(offer.maxPrice()) < 0;
        offerView.setText(activity.getString(noMoney ? R.string.offer_noMoney : R.string.offer_price, price));
        offerView.setVisibility(View.VISIBLE);
    }
}
