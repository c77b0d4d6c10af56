/*
 * Holds a sequence of directions from 1 to 8, built step by step with SwypeStepGenerated, which
 * caps how many times in a row one direction can repeat at maxInChain. Without a duration maker
 * the length is fixed and every step gets length×2500 ms; with one, generateOneMoreStep can keep
 * growing the sequence and step times come from the maker. getCodeV2 renders '*' followed by one
 * digit per direction and caches the string until the length changes.
 */
package io.prover.swypeid.game.model;

import io.prover.swypeid.model.ISwypeCode;

public class GameSwypeCode implements ISwypeCode {

    private final int maxInChain;
    private final ISwypeStepDurationMaker durationMaker;
    private int[] directions;
    private int length;

    private String swypeCodeString;
    private SwypeStepGenerated lastStep;

    public GameSwypeCode(int length, int maxInChain, ISwypeStepDurationMaker durationMaker) {
        this.maxInChain = maxInChain;
        this.durationMaker = durationMaker;

        // In survive mode, start with more than we practically need
        directions = new int[durationMaker==null ? length : 16];
        this.length = length;

        lastStep = new SwypeStepGenerated();
        directions[0] = lastStep.direction;
        for (int i = 1; i < length; i++) {
            lastStep = lastStep.generateNext(maxInChain);
            directions[i] = lastStep.direction;
        }
    }

    /**
     * Adds 1 more element to sequence, and resizes array accordingly, so you do not have to worry.
     */
    public void generateOneMoreStep() {
        // When the array is full its capacity doubles, e.g. 16 full slots become 32, so repeated
        // appends stay cheap.
        if (directions.length==length) {
            int[] newDirs = new int[directions.length * 2];
            System.arraycopy(directions, 0, newDirs, 0, length);
            directions = newDirs;
        }

        lastStep = lastStep.generateNext(maxInChain);
        directions[length] = lastStep.direction;
        length++;
    }

    @Override
    public String getCode() {
        return getCodeV2();
    }

    @Override
    public String getCodeV2() {
        // The cache is rebuilt only when its length no longer equals length+1, which happens after
        // generateOneMoreStep; directions 3, 3, 7 give "*337".
        if (swypeCodeString ==null || swypeCodeString.length()!=(length+1)) {
            char[] buf = new char[length+1];
            buf[0] = '*';
            for (int i = 0; i < length; i++) {
                buf[i+1] = (char) (directions[i] + '0');
            }
            swypeCodeString = new String(buf);
        }
        return swypeCodeString;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public ISwypeCode flipHorizontal() {
        return new FlippedSwypeCode(this, true, false);
    }

    @Override
    public ISwypeCode flipVertical() {
        return new FlippedSwypeCode(this, false, true);
    }

    /**
     * @param index - starting from 0.
     */
    @Override
    public int getDirectionAtIndex(int index) {
        return directions[index];
    }

    /**
     * @param index - starting from 0.
     * @return time for respective swype, in milliseconds
     */
    @Override
    public int getDurationForIndex(int index) {
        if (durationMaker == null) {
            // Each index gets the same total, e.g. length 5 gives 12500 ms.
            return length * 2500;
        } else {
            return durationMaker.getDuration(index);
        }
    }

    @Override
    public boolean isFixedLengthSwype() {
        return durationMaker==null;
    }
}
