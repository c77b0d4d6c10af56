package io.prover.common.v1.transport.api2.task.verify;

import io.prover.common.v1.transport.api2.hashcash.HashCash;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

/**
 * What the steps of a VerifyFileTask gather.
 */
public class VerifyTaskData {
    /** Base64 of the file's hash. */
    String fileHash;
    HashCashTask hashCashTask;
    HashCash hashCash;
    String sessionToken;
    VerificationResultReply verificationResult;

    /**
     * The verification id of the session, from step 4 on.
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * What the server found, once the task is finished.
     */
    public VerificationResultReply getVerificationResult() {
        return verificationResult;
    }
}
