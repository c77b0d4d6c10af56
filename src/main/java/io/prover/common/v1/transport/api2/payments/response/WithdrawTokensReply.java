/*
 * Parses the balances before and after a token withdrawal from decimal strings into exact
 * BigIntegers, with no rounding. A reply missing either key throws JSONException, and text that is
 * not an integer throws NumberFormatException.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensReply implements IWithdrawTokensReply {
    private final BigInteger balanceBefore;
    private final BigInteger balanceAfter;

    public WithdrawTokensReply(JSONObject json) throws JSONException {
        balanceBefore = new BigInteger(json.getString("balanceBefore"));
        balanceAfter = new BigInteger(json.getString("balanceAfter"));
    }

    @Override
    public BigInteger getBalanceBefore() {
        return balanceBefore;
    }

    @Override
    public BigInteger getBalanceAfter() {
        return balanceAfter;
    }
}
