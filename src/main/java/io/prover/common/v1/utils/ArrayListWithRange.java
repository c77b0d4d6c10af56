/*
 * Exposes ArrayList's protected removeRange as public, so callers can remove an index range in one
 * call.
 */
package io.prover.common.v1.utils;

import java.util.ArrayList;

public class ArrayListWithRange<T> extends ArrayList<T> {


    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }



}
