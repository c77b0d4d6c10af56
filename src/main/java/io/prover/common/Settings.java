/*
 * Build-wide feature switches, kept as constant fields; every flag here is false.
 */
package io.prover.common;

public interface Settings {
    boolean ALLOW_FAKE_QR_CODE = false;
    boolean SHOW_SHARE_BUTTON = false;
    boolean FAKE_SWYPE_CODE = false;
    boolean PIN_CURRENT_DIGIT_BOLD = false;
    boolean TEST_SERVER = false;
}
