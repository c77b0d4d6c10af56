package io.prover.common.v1.transport.model;

/**
 * What a balance can be shown in: the app's own token first (the default), then fiat currencies
 * the server quotes.
 */
public enum Currency {
    Proof, USD, EUR;

    public java.util.Currency getSystemCurrency() {
        return this == Proof ? null : java.util.Currency.getInstance(name());
    }
}
