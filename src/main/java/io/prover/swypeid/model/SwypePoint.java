package io.prover.swypeid.model;

/**
 * A point of a swype code's path on a grid, and the eight directions a step takes from one point to
 * the next: 1 up, then clockwise 2 up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left
 * and 8 up-left (screen axes: y grows downwards).
 */
public class SwypePoint {
    private static final int[] DX = {0, 0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {0, -1, -1, 0, 1, 1, 1, 0, -1};

    public final int x;
    public final int y;

    public SwypePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The point one step away in the direction.
     */
    public SwypePoint next(int direction) {
        return new SwypePoint(x + DX[direction], y + DY[direction]);
    }

    /**
     * Mirrors the direction top to bottom, e.g. up-right (2) becomes down-right (4).
     */
    public static int flipDirectionVertical(int direction) {
        return directionOf(DX[direction], -DY[direction]);
    }

    /**
     * Mirrors the direction left to right, e.g. up-right (2) becomes up-left (8).
     */
    public static int flipDirectionHorizontal(int direction) {
        return directionOf(-DX[direction], DY[direction]);
    }

    private static int directionOf(int dx, int dy) {
        for (int direction = 1; direction < DX.length; direction++) {
            if (DX[direction] == dx && DY[direction] == dy) {
                return direction;
            }
        }
        throw new IllegalArgumentException("No direction " + dx + "," + dy);
    }
}
