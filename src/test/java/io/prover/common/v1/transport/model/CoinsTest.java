/*
 * Checks Coins, an amount held as an integer count plus a number of decimal digits. Its
 * locale-formatted decimal string has no grouping and no trailing zeros. Equality, hashing,
 * addition and ordering go by value, whatever the digit count.
 */
package io.prover.common.v1.transport.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Locale;

import org.junit.Test;

public class CoinsTest {
    @Test
    public void decimalStringHasNoGroupingNorTrailingZeros() {
        // 2 500 000 with 6 digits is 2.500000; dropping the trailing zeros gives "2.5".
        assertEquals("2.5", new Coins(BigInteger.valueOf(2_500_000), 6).toDecimalString(Locale.US));
        // The German locale uses a comma as the decimal separator and no thousands grouping.
        assertEquals("1234,000001", new Coins(BigInteger.valueOf(1_234_000_001), 6).toDecimalString(Locale.GERMANY));
        assertEquals("0", Coins.ZERO.toDecimalString(Locale.US));
    }

    @Test
    public void amountsCompareByValueWhateverTheirDigits() {
        Coins half = new Coins(BigInteger.valueOf(5), 1);
        Coins halfInMicro = new Coins(BigInteger.valueOf(500_000), 6);
        // 5 with 1 digit and 500 000 with 6 digits both equal 0.5.
        assertEquals(half, halfInMicro);
        assertEquals(half.hashCode(), halfInMicro.hashCode());
        // 0.5 + 0.5 equals 1 held with zero digits.
        assertEquals(new Coins(BigInteger.ONE, 0), half.add(halfInMicro));
        assertTrue(Coins.ZERO.compareTo(halfInMicro) < 0);
    }
}
