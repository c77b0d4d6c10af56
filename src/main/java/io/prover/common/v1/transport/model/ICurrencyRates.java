package io.prover.common.v1.transport.model;

import java.math.BigDecimal;

public interface ICurrencyRates {
    /**
     * @return the price of 1 PF in the currency, or null if the server quoted none
     */
    BigDecimal getRate(Currency currency);
}
