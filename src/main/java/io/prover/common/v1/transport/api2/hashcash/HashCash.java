package io.prover.common.v1.transport.api2.hashcash;

/**
 * A solved question: answer is the base string with the tail found.
 */
public class HashCash {
    public final HashCashQuestion question;
    public final String answer;

    public HashCash(HashCashQuestion question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
