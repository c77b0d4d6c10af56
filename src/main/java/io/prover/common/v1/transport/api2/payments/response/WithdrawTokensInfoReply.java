/*
 * Parses the fee and the minimum amount of a token withdrawal from decimal strings into exact
 * BigIntegers. Both keys are required: a missing key throws JSONException, and a non-integer value
 * throws NumberFormatException.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensInfoReply implements IWithdrawTokensFeeInfo {
    private final BigInteger fee;
    private final BigInteger minAmount;

    public WithdrawTokensInfoReply(JSONObject json) throws JSONException {
        fee = new BigInteger(json.getString("fee"));
        minAmount = new BigInteger(json.getString("minAmount"));
    }

    @Override
    public BigInteger getFee() {
        return fee;
    }

    @Override
    public BigInteger getMinAmount() {
        return minAmount;
    }
}
