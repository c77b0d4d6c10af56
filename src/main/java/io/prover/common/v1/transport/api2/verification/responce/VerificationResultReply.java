package io.prover.common.v1.transport.api2.verification.responce;

import io.prover.common.util.Base64;
import io.prover.common.v1.transport.responce.BlockInfo;
import io.prover.common.v1.transport.responce.TransactionInfo;
import io.prover.common.v1.transport.verification.responce.ClapperboardCodeInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

/**
 * What the server found for a checked file. Kept as its source JSON (getSource()), so that a
 * stored result can be shown again; cached says it was read back from storage.
 */
public class VerificationResultReply implements Serializable {

    public enum Status {
        /** The hash is not known. */
        NothingFound,
        /** The server knows the hash, but from no blockchain transaction. */
        KnownHash,
        /** The hash was posted: its transaction and block are given. */
        FoundInBlockchain
    }

    public static class SwypeSearch implements Serializable {
        public final String swypeCode;
        public final boolean found;
        /** Seconds from the start of the video. */
        public final float swypeCodeBeginOffset;
        public final float swypeCodeEndOffset;

        SwypeSearch(JSONObject json) throws JSONException {
            swypeCode = json.getString("swypeCode");
            found = json.getBoolean("found");
            swypeCodeBeginOffset = (float) json.optDouble("swypeCodeBeginOffset", 0);
            swypeCodeEndOffset = (float) json.optDouble("swypeCodeEndOffset", 0);
        }
    }

    public final Status status;
    /** Base64 of the file's hash. */
    public final String fileHash;
    /** The block current when the swype code was ordered; null without a swype code. */
    public final BlockInfo referenceBlockInfo;
    /** The transaction that posted the hash; null unless FoundInBlockchain. */
    public final TransactionInfo submitTransactionInfo;
    /** The swype code ordered for the video, and whether the video shows it; null if none was. */
    public final SwypeSearch swypeSearch;
    public final ClapperboardCodeInfo clapperboardCodeInfo;
    public final boolean hasMontage;
    public final String proverPdfCertificateUrl;
    private final boolean cached;
    private final String source;

    public VerificationResultReply(JSONObject json, boolean cached) throws JSONException {
        try {
            status = Status.valueOf(json.getString("status"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown status: " + json.getString("status"));
        }
        fileHash = json.getString("fileHash");
        referenceBlockInfo = json.has("referenceBlockInfo") ? new BlockInfo(json.getJSONObject("referenceBlockInfo")) : null;
        submitTransactionInfo = json.has("submitTransactionInfo") ? new TransactionInfo(json.getJSONObject("submitTransactionInfo")) : null;
        swypeSearch = json.has("swypeSearch") ? new SwypeSearch(json.getJSONObject("swypeSearch")) : null;
        clapperboardCodeInfo = json.has("clapperboardCodeInfo") ? new ClapperboardCodeInfo(json.getJSONObject("clapperboardCodeInfo")) : null;
        hasMontage = json.optBoolean("hasMontage", false);
        proverPdfCertificateUrl = json.optString("proverPdfCertificateUrl", null);
        this.cached = cached;
        source = json.toString();
    }

    public byte[] getFileHashBytes() {
        return Base64.decode(fileHash);
    }

    public boolean isSwypeCodeNeeded() {
        return swypeSearch != null;
    }

    public boolean isSwypeCodeFound() {
        return swypeSearch != null && swypeSearch.found;
    }

    /**
     * Posted to the blockchain, with no montage, and with its swype code if one was ordered.
     */
    public boolean isAllFine() {
        return status == Status.FoundInBlockchain && !hasMontage
                && (isSwypeCodeFound() || !isSwypeCodeNeeded());
    }

    public boolean isCached() {
        return cached;
    }

    public boolean shouldShowPdf() {
        return proverPdfCertificateUrl != null && !proverPdfCertificateUrl.isEmpty();
    }

    /**
     * The later of the swype code's reference block and the clapperboard code's blocks: the video
     * shows a code that did not exist before then. Null if there is neither.
     */
    public Instant getVideoRecordedAfter() {
        long after = referenceBlockInfo == null ? 0L : referenceBlockInfo.blockTimestamp;
        if (clapperboardCodeInfo != null) {
            after = Math.max(after, clapperboardCodeInfo.getLatestTimestamp());
        }
        return after == 0L ? null : Instant.ofEpochSecond(after);
    }

    /**
     * The block time of the transaction that posted the hash; null if it was not posted.
     */
    public Instant getVideoRecordedBefore() {
        return submitTransactionInfo == null ? null : Instant.ofEpochSecond(submitTransactionInfo.blockInfo.blockTimestamp);
    }

    /**
     * The reply's JSON, to store and read back with cached = true.
     */
    public String getSource() {
        return source;
    }
}
