/*
 * Parses a balance reply into Coins with six decimal digits and formats it for display. By default
 * it is shown in PF; for another currency it is multiplied by the rate the held ICurrencyRates
 * quotes and formatted with the platform's currency formatter.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balance reply ({"balance": micro-PF}), shown in PF or, at the quoted rate, in a fiat currency.
 */
public class BalanceReply implements IBalance {
    private final Coins coins;
    private final ICurrencyRates rates;

    public BalanceReply(JSONObject json, ICurrencyRates rates) throws JSONException {
        // The balance arrives as a decimal string of whole units, so "2500000" becomes 2.5 PF;
        // text that is not an integer throws NumberFormatException.
        this.coins = new Coins(new BigInteger(json.getString("balance")), 6);
        this.rates = rates;
    }

    @Override
    public Coins getCoins() {
        return coins;
    }

    /**
     * A currency without a quote is shown in PF.
     */
    @Override
    public String getAmountString(Currency currency) {
        BigDecimal rate = currency == null ? null : rates.getRate(currency);
        // Proof is checked here as well as through the rates, so PF never reaches the currency
        // formatter, which gets no system currency for Proof.
        if (currency == null || currency == Currency.Proof || rate == null) {
            return coins.toDecimalString(Locale.getDefault()) + " PF";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency.getSystemCurrency());
        // Example: 3 PF at a rate of 0.05 gives 0.15, which a US-locale formatter set to USD shows
        // as $0.15.
        return format.format(coins.toBigDecimal().multiply(rate));
    }
}
