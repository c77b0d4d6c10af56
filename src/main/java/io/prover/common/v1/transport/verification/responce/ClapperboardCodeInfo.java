/*
 * Parses a clapperboard code verification response into public fields: the reference block from
 * reference.blockInfo, and the submitted message, client id and QR code transaction from the
 * submit object. Missing required keys raise JSONException; only occurrence is optional.
 */
package io.prover.common.v1.transport.verification.responce;

import io.prover.common.v1.transport.responce.BlockInfo;
import io.prover.common.v1.transport.responce.TransactionInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClapperboardCodeInfo implements Serializable {
    public final BlockInfo referenceBlockInfo;
    public final String message;
    public final int clientId;
    public final TransactionInfo qrCodeTransactionInfo;
    private final float codeOccurence;

    public ClapperboardCodeInfo(JSONObject jsonObject) throws JSONException {
        referenceBlockInfo = new BlockInfo(jsonObject.getJSONObject(
                "reference").getJSONObject("blockInfo"));
        JSONObject submitInfo = jsonObject.getJSONObject("submit");
        message = submitInfo.getString("message");
        clientId = submitInfo.getInt("clientId");
        qrCodeTransactionInfo = new TransactionInfo(submitInfo.getJSONObject("transactionInfo"));
        // optDouble falls back to 0 when occurrence is missing or not numeric, and the double is
        // narrowed to float.
        codeOccurence = (float)jsonObject.optDouble("occurrence", 0.0);
    }

    public long getLatestTimestamp() {
        long referenceBlockInfoTimestamp = referenceBlockInfo == null ? 0L : referenceBlockInfo.blockTimestamp;
        long qrCodeTransactionInfoInfoTimestamp = qrCodeTransactionInfo == null ? 0L :
                qrCodeTransactionInfo.blockInfo.blockTimestamp;
        // Returns the later of the reference block time and the QR code transaction's block time,
        // counting a null part as 0.
        return Math.max(referenceBlockInfoTimestamp, qrCodeTransactionInfoInfoTimestamp);
    }

    /**
     * Returns the parsed occurrence value unchanged.
     */
    public float getQrCodeOffset() {
        return codeOccurence;
    }
}
