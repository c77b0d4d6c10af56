/*
 * Checked exception carrying an integer code alongside its message.
 */
package io.prover.swypeid.model;

public class SendFileHashException extends Exception {
    public final int code;
    public SendFileHashException(String string, int code) {
        super(string);
        this.code = code;
    }
}
