package io.prover.common.v1.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.v1.R;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OrdersTransportV1;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.utils.CurrencyUtil;

/**
 * The balance pill at the top of the camera screen, in the currency the user chose. The balance is
 * read when the pill is made and shown each time it is read again (the transport does after each
 * hash posting); a tap opens the wallet.
 */
public class BalanceStatusHolder {
    private final TextView balanceView;
    private final Activity activity;

    public BalanceStatusHolder(View root, OrdersTransportV1 transport, AccountingV1 accounting, Activity activity) {
        this.activity = activity;
        ViewGroup container = root.findViewById(R.id.balanceContainer);
        balanceView = (TextView) LayoutInflater.from(activity).inflate(R.layout.v_balance_status, container, false);
        container.addView(balanceView);

        LifecycleOwner owner = (LifecycleOwner) activity;
        accounting.balance.observe(owner, this::showBalance);
        CurrencyUtil.selectedCurrency.observe(owner, currency -> showBalance(accounting.balance.getValue()));
        transport.setBeReadyToWork(true);
    }

    /**
     * A balance not read yet keeps what is shown.
     */
    private void showBalance(IBalance balance) {
        if (balance != null) {
            balanceView.setText(balance.getAmountString(CurrencyUtil.getCurrency(activity)));
        }
    }

    public void setOnOpenWalletClickLictener(View.OnClickListener listener) {
        balanceView.setOnClickListener(listener);
    }
}
