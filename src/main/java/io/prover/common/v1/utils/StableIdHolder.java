/*
 * Gives each distinct object, as judged by equals and hashCode, an int id that stays the same on
 * later calls.
 */
package io.prover.common.v1.utils;

import java.util.HashMap;

public class StableIdHolder {

    private final HashMap<Object, Integer> idHolder = new HashMap<>();
    private int largestUsedId = 0;

    public int getItemId(Object object) {
        Integer integer = idHolder.get(object);
        if(integer != null){
            return integer;
        }
        // Ids start at 0 and follow the order in which objects are first seen; entries are never
        // removed.
        int usedId = largestUsedId++;

        idHolder.put(object, usedId);

        return usedId;
    }
}
