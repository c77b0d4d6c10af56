package io.prover.common.util;

/**
 * Array helpers.
 */
public class Arrays {

    public static void fill(int[] array, int value) {
        java.util.Arrays.fill(array, value);
    }
}
