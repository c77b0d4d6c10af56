/*
 * Builds a lookup of PF prices from a quotes reply, reading one decimal string for each Currency
 * constant whose name is a key. Keys that match no constant are ignored, and a constant missing
 * from the reply stays absent, so getRate returns null for it.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.ICurrencyRates;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quotes reply: the price of 1 PF in each currency, keyed by the currency's code ("USD": 0.05).
 */
public class CurrencyRatesApi2 implements ICurrencyRates {
    private final Map<Currency, BigDecimal> rates = new EnumMap<>(Currency.class);

    public CurrencyRatesApi2(JSONObject json) throws JSONException {
        // Proof is seeded at 1 so PF always has a rate; the loop also covers Proof, so a "Proof"
        // key in the reply would replace this.
        rates.put(Currency.Proof, BigDecimal.ONE);
        for (Currency currency : Currency.values()) {
            if (json.has(currency.name())) {
                rates.put(currency, new BigDecimal(json.getString(currency.name())));
            }
        }
    }

    @Override
    public BigDecimal getRate(Currency currency) {
        return rates.get(currency);
    }
}
