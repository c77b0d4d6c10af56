/*
 * Holds one video file's record of hash and verification state, which VideoFileDataDao maps column
 * for column. String fields may be null and are stored as nullable TEXT, boolean flags are stored
 * as 0 or 1, and long timestamps as INTEGER NOT NULL. The DAO builds instances either through the
 * full constructor or through the empty constructor plus setters, and writes them back through the
 * getters.
 */
package io.prover.swypeid.greendao.model;

import io.prover.common.util.Base64;

public class VideoFileData {
    /**
     * Null until the row is inserted; the DAO then copies the SQLite row id into it, and hasKey
     * treats null as not yet stored.
     */
    private Long id;
    /**
     * Persisted in the column named file, not FILE_PATH, which carries the only index on the
     * table.
     */
    private String filePath;
    private String offerId;
    private String swypeCode;
    /**
     * Boolean flags default to false and are written as 1 or 0, so a row read back never holds
     * null for them.
     */
    private boolean swypeDone;

    private boolean shouldSendHash;

    private boolean hashSent;

    private boolean hashConfirmedPlaced;

    private String verificationId;

    private String verificationResult;

    // Base64-encoded file hash
    private String fileHash;

    private boolean verificationFileSent;

    /**
     * Timestamps default to 0 in an entity made by the empty constructor, and their columns are
     * NOT NULL, so 0 is what an unset one reads back as.
     */
    private long videoFinishedTimestamp;

    private long hashSentTimestamp;

    private long hashConfirmedPlacedTimestamp;
    private long verificationStartTimestamp;
    private long verificationFileSentTimestamp;
    private long verificationDoneTimestamp;


    /**
     * Argument order matches columns 0 to 17 as readEntity reads them, and the parameter fileSent
     * fills verificationFileSent; any reordering here must be mirrored there.
     */
    public VideoFileData(Long id, String filePath, String offerId, String swypeCode, boolean swypeDone, boolean shouldSendHash, boolean hashSent, boolean hashConfirmedPlaced, String verificationId, String verificationResult, String fileHash, boolean fileSent, long videoFinishedTimestamp, long hashSentTimestamp, long hashConfirmedPlacedTimestamp, long verificationStartTimestamp, long verificationFileSentTimestamp, long verificationDoneTimestamp) {
        this.id = id;
        this.filePath = filePath;
        this.offerId = offerId;
        this.swypeCode = swypeCode;
        this.swypeDone = swypeDone;
        this.shouldSendHash = shouldSendHash;
        this.hashSent = hashSent;
        this.hashConfirmedPlaced = hashConfirmedPlaced;
        this.verificationId = verificationId;
        this.verificationResult = verificationResult;
        this.fileHash = fileHash;
        this.verificationFileSent = fileSent;
        this.videoFinishedTimestamp = videoFinishedTimestamp;
        this.hashSentTimestamp = hashSentTimestamp;
        this.hashConfirmedPlacedTimestamp = hashConfirmedPlacedTimestamp;
        this.verificationStartTimestamp = verificationStartTimestamp;
        this.verificationFileSentTimestamp = verificationFileSentTimestamp;
        this.verificationDoneTimestamp = verificationDoneTimestamp;
    }

    /**
     * Used with readEntity(cursor, entity, offset), which fills every field through the setters.
     */
    public VideoFileData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns null when no hash is stored; otherwise it decodes the Base64 text kept in fileHash
     * into raw bytes.
     */
    public byte[] getHashBytes() {
        return fileHash == null ? null : Base64.decode(fileHash);
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getSwypeCode() {
        return swypeCode;
    }

    public void setSwypeCode(String swypeCode) {
        this.swypeCode = swypeCode;
    }

    public boolean getSwypeDone() {
        return swypeDone;
    }

    public void setSwypeDone(boolean swypeDone) {
        this.swypeDone = swypeDone;
    }

    public boolean getHashSent() {
        return hashSent;
    }

    public void setHashSent(boolean hashSent) {
        this.hashSent = hashSent;
    }

    public boolean getHashConfirmedPlaced() {
        return hashConfirmedPlaced;
    }

    public void setHashConfirmedPlaced(boolean hashConfirmedPlaced) {
        this.hashConfirmedPlaced = hashConfirmedPlaced;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public String getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(String verificationResult) {
        this.verificationResult = verificationResult;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public boolean getShouldSendHash() {
        return shouldSendHash;
    }

    public void setShouldSendHash(boolean shouldSendHash) {
        this.shouldSendHash = shouldSendHash;
    }

    /**
     * Getter and setter names differ from the field; the DAO reads this getter when binding the
     * VERIFICATION_FILE_SENT column and sets the field through setVerificationFileSent.
     */
    public boolean isFileSentToVerification() {
        return verificationFileSent;
    }

    public void setVerificationFileSent(boolean verificationFileSent) {
        this.verificationFileSent = verificationFileSent;
    }

    public long getVideoFinishedTimestamp() {
        return videoFinishedTimestamp;
    }

    public void setVideoFinishedTimestamp(long videoFinishedTimestamp) {
        this.videoFinishedTimestamp = videoFinishedTimestamp;
    }

    public long getHashSentTimestamp() {
        return hashSentTimestamp;
    }

    public void setHashSentTimestamp(long hashSentTimestamp) {
        this.hashSentTimestamp = hashSentTimestamp;
    }

    public long getHashConfirmedPlacedTimestamp() {
        return hashConfirmedPlacedTimestamp;
    }

    public void setHashConfirmedPlacedTimestamp(long hashConfirmedPlacedTimestamp) {
        this.hashConfirmedPlacedTimestamp = hashConfirmedPlacedTimestamp;
    }

    public long getVerificationStartTimestamp() {
        return verificationStartTimestamp;
    }

    public void setVerificationStartTimestamp(long verificationStartTimestamp) {
        this.verificationStartTimestamp = verificationStartTimestamp;
    }

    public long getVerificationFileSentTimestamp() {
        return verificationFileSentTimestamp;
    }

    public void setVerificationFileSentTimestamp(long verificationFileSentTimestamp) {
        this.verificationFileSentTimestamp = verificationFileSentTimestamp;
    }

    public long getVerificationDoneTimestamp() {
        return verificationDoneTimestamp;
    }

    public void setVerificationDoneTimestamp(long verificationDoneTimestamp) {
        this.verificationDoneTimestamp = verificationDoneTimestamp;
    }
}
