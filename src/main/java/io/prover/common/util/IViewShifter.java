package io.prover.common.util;

/**
 * Moves one view by the sum of the shifts that several independent sources ask for.
 */
public interface IViewShifter {
    /**
     * Sets the shift, in pixels, that source key asks for; it replaces that source's previous
     * shift.
     */
    void setViewShift(int key, int shiftX, int shiftY);
}
