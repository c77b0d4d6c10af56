package io.prover.swypeid.model;

/**
 * A fixed-length swype code given as text: "*" followed by one digit per step, each a direction as
 * SwypePoint numbers them, e.g. "*3715".
 */
public class SwypeCode implements ISwypeCode {
    /** Time to follow one step of the code, in milliseconds. */
    private static final int STEP_TIME_MS = 2500;

    private final String code;
    private final int[] directions;

    public SwypeCode(String code) {
        this.code = code;
        String digits = code.startsWith("*") ? code.substring(1) : code;
        directions = new int[digits.length()];
        for (int i = 0; i < directions.length; i++) {
            int direction = digits.charAt(i) - '0';
            if (direction < 1 || direction > 8) {
                throw new IllegalArgumentException("Not a swype code: " + code);
            }
            directions[i] = direction;
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getCodeV2() {
        return code.startsWith("*") ? code : "*" + code;
    }

    @Override
    public boolean isFixedLengthSwype() {
        return true;
    }

    @Override
    public int length() {
        return directions.length;
    }

    @Override
    public int getDirectionAtIndex(int index) {
        return directions[index];
    }

    @Override
    public ISwypeCode flipVertical() {
        StringBuilder flipped = new StringBuilder("*");
        for (int direction : directions) {
            flipped.append(SwypePoint.flipDirectionVertical(direction));
        }
        return new SwypeCode(flipped.toString());
    }

    @Override
    public ISwypeCode flipHorizontal() {
        StringBuilder flipped = new StringBuilder("*");
        for (int direction : directions) {
            flipped.append(SwypePoint.flipDirectionHorizontal(direction));
        }
        return new SwypeCode(flipped.toString());
    }

    /**
     * A fixed-length code is timed as a whole: every index gets the time of the whole code.
     */
    @Override
    public int getDurationForIndex(int index) {
        return directions.length * STEP_TIME_MS;
    }

    @Override
    public String toString() {
        return code;
    }
}
