/*
 * Checked exception carrying an integer code; the cause-wrapping constructor reuses the cause's
 * message as its own.
 */
package io.prover.swypeid.model;

public class PostProcessingException extends Exception {
    public final int code;
    public PostProcessingException(Throwable e, int code) {
        super(e.getMessage(), e);
        this.code = code;
    }

    public PostProcessingException(String string, int code) {
        super(string);
        this.code = code;
    }
}
