/*
 * Holds a token amount as an unscaled integer plus a count of decimal digits, and derives every
 * numeric view from toBigDecimal. Amounts with different digit counts can be added and compared,
 * and equality and hashing go by numeric value.
 */
package io.prover.common.v1.transport.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount of tokens in units of 10^-divDigits PF (1 PF = 10^6 units for divDigits 6).
 */
public class Coins implements Comparable<Coins> {
    public static final Coins ZERO = new Coins(BigInteger.ZERO, 6);

    public final BigInteger amount;
    public final int divDigits;

    public Coins(BigInteger amount, int divDigits) {
        this.amount = amount;
        this.divDigits = divDigits;
    }

    public BigDecimal toBigDecimal() {
        // amount is the unscaled value: 2500000 with 6 digits is 2.500000.
        return new BigDecimal(amount, divDigits);
    }

    public Coins add(Coins other) {
        int digits = Math.max(divDigits, other.divDigits);
        // Example: 15 at 1 digit (1.5) plus 25 at 2 digits (0.25) is 1.75, moved right by 2 to 175
        // with 2 digits; the sum never has more digits than the larger scale.
        return new Coins(toBigDecimal().add(other.toBigDecimal()).movePointRight(digits).toBigIntegerExact(), digits);
    }

    /**
     * Without grouping and trailing zeros: 2500000 units are "2.5", or "2,5" in a German locale.
     */
    public String toDecimalString(Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(false);
        // Caps the fraction at divDigits, so no unit is rounded away.
        format.setMaximumFractionDigits(divDigits);
        return format.format(toBigDecimal());
    }

    @Override
    public int compareTo(Coins other) {
        return toBigDecimal().compareTo(other.toBigDecimal());
    }

    @Override
    public boolean equals(Object o) {
        // Compares numerically, so 15 at 1 digit equals 150 at 2 digits.
        return o instanceof Coins && compareTo((Coins) o) == 0;
    }

    @Override
    public int hashCode() {
        // Strips trailing zeros so that 1.5 and 1.50, which equals treats as the same, share one
        // hash.
        return toBigDecimal().stripTrailingZeros().hashCode();
    }
}
