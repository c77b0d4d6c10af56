package io.prover.swypeid.model;

/**
 * A swype code made of directions; index arguments below count directions, as length() does, not
 * characters of getCode().
 */
public interface ISwypeCode {
    //Returns the string representation of the code
    String getCode();

    String getCodeV2();

    boolean isFixedLengthSwype();

    //Number of directions
    int length();

    int getDirectionAtIndex(int index);

    ISwypeCode flipVertical();

    ISwypeCode flipHorizontal();

    int getDurationForIndex(int index);
}
