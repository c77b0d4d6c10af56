package io.prover.common.v1.transport.api2.hashcash;

import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

/**
 * A server task bound to one piece of work: the string to extend is the task's base followed by
 * the token's own hash (here, the checked file's hash), so an answer serves for that file only.
 */
public class HashCashQuestion {
    public final HashCashTask task;
    private final String baseString;

    public HashCashQuestion(HashCashTask task, String tokenSelfHashString) {
        this.task = task;
        this.baseString = task.base + tokenSelfHashString;
    }

    public int getDifficulty() {
        return task.difficulty;
    }

    public String getBaseString() {
        return baseString;
    }
}
