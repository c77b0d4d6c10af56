package io.prover.common.util;

/**
 * Array helpers; the work is java.util.Arrays'.
 */
public class Arrays {

    public static void fill(int[] array, int value) {
        java.util.Arrays.fill(array, value);
    }
}
