/*
 * Ordered list of pending hints in which lookups return the first entry whose slot mask fits
 * wholly inside a given free mask, so a later hint can be served before an earlier one that does
 * not fit.
 */
package io.prover.swypeid.viewholder.hints;

import java.util.Iterator;
import java.util.LinkedList;

public class SlotHintsQueue {
    private final LinkedList<Hint> hints = new LinkedList<>();

    public Hint pollFirst(int freeSlots) {
        final Iterator<Hint> iterator = hints.iterator();
        while (iterator.hasNext()) {
            final Hint next = iterator.next();
            // Fit test: slots 3 against free slots 6 gives 3 & 6 = 2 ≠ 3, so the hint is skipped
            // and stays queued.
            if ((next.slots & freeSlots) == next.slots) {
                iterator.remove();
                return next;
            }
        }
        return null;
    }

    public Hint peekFirst(int freeSlots) {
        for (Hint hint : hints) {
            if ((hint.slots & freeSlots) == hint.slots) {
                return hint;
            }
        }
        return null;
    }

    void offerFirst(Hint hint) {
        hints.offerFirst(hint);
    }

    void offerLast(Hint hint) {
        hints.offerLast(hint);
    }

    public void clear() {
        hints.clear();
    }

    public boolean contains(Hints id) {
        for (Hint hint : hints) {
            // Matches by id identity, so any queued hint carrying that id counts.
            if (hint.hint == id) return true;
        }

        return false;
    }

    public boolean contains(Hint hintObj) {
        for (Hint hint : hints) {
            if (hint.equals(hintObj)) return true;
        }

        return false;
    }
}
