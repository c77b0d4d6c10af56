/*
 * Coordinates on-screen hints across three slot bits (1, 2 and 4) inside a ConstraintLayout,
 * tracking which IHintHolder fills each slot. A holder that spans several slots is stored at each
 * of their indices. addHint shows a hint at once when all of its slots are free and unlocked, and
 * otherwise appends it to a queue. Holders call back through onHintHidden or onHintSlotsChanged,
 * which release their slot entries and then drain the queue through showNextHint. showHighPriority
 * puts displaced visible hints at the front of the queue so they return first.
 */
package io.prover.swypeid.viewholder.hints;

import androidx.constraintlayout.widget.ConstraintLayout;

class HintsViewHolder {
    // Slot bit flags: bottom center, center, top center
    private static final int[] SLOTS = new int[]{1, 2, 4};
    private final ConstraintLayout root;
    private final SlotHintsQueue postHintQueue = new SlotHintsQueue();
    /**
     * hintHolders[i] belongs to SLOTS[i]; an entry may be null, and one holder may fill several
     * entries.
     */
    private final IHintHolder[] hintHolders = new IHintHolder[SLOTS.length];
    /**
     * Bit mask of slots that getFreeSlots treats as unavailable even when no holder occupies them.
     */
    private int lockedSlots = 0;

    HintsViewHolder(ConstraintLayout root) {
        this.root = root;
    }

    void setSlotsLocked(int slots_flag, boolean locked) {
        if (locked) {
            lockedSlots |= slots_flag;
        } else {
            // Clears only the given bits: with lockedSlots 0b101 and flag 0b110, the AND is 0b100,
            // so the result is 0b001. Bits that are not already set stay off, unlike a plain XOR.
            lockedSlots ^= lockedSlots & slots_flag;
        }
    }

    boolean isSlotsLocked(int slots_flag) {
        // True if any one of the given slots is locked, not only when all of them are.
        return (slots_flag & lockedSlots) != 0;
    }

    void cancelHints(int slots_flag) {
        for (int i = 0; i < SLOTS.length; i++) {
            if (hintHolders[i] != null && (SLOTS[i] & slots_flag) != 0) {
                // The entry is dropped here instead of waiting for a hidden callback, so these
                // slots count as free right away.
                hintHolders[i].cancel();
                hintHolders[i] = null;
            }
        }
    }

    void hideHints(int slots_flag) {
        for (int i = 0; i < SLOTS.length; i++) {
            if (hintHolders[i] != null && (SLOTS[i] & slots_flag) != 0) {
                // The entry stays in place; it is released later in onHintHidden.
                hintHolders[i].hide();
            }
        }
    }

    void addHint(Hint hint) {
        Hint curHint = getHint(hint.slots);
        // Skips a hint whose id is already shown, or first in the queue, for these slots, so
        // repeated calls do not stack duplicates.
        if (curHint != null && curHint.hint == hint.hint) return;

        // Every requested slot must be free: for hint.slots 3 with free slots 1, 3 & 1 = 1 ≠ 3, so
        // the hint is queued at the back.
        if ((getFreeSlots() & hint.slots) == hint.slots) {
            doShowHint(hint);
        } else {
            postHintQueue.offerLast(hint);
        }
    }

    /**
     * Shows the hint immediately, hiding the hints in its slots
     */
    void showHighPriority(Hint hint) {
        for (int i = 0; i < SLOTS.length; i++) {
            if ((SLOTS[i] & hint.slots) != 0 && hintHolders[i] != null) {
                final IHintHolder.HintState state = hintHolders[i].getState();
                // Holders that are already leaving are neither hidden again nor requeued.
                if (state == IHintHolder.HintState.Hiding || state == IHintHolder.HintState.Hidden) {
                    continue;
                }

                final Hint oldHint = hintHolders[i].getHint();
                // The displaced hint goes to the front so it is the first candidate when slots
                // free up. The contains check stops a multi-slot holder, seen at several indices,
                // from being queued twice.
                if (!postHintQueue.contains(oldHint)) {
                    postHintQueue.offerFirst(oldHint);
                }
                hintHolders[i].hide();
            }
        }

        IHintHolder centerHintHolder = createHintHolder(hint);

        centerHintHolder.show();
        // Slot entries follow the holder's own occupied slots, which may differ from hint.slots,
        // and they overwrite any holder that is still hiding.
        int occupiedSlots = centerHintHolder.getOccupiedSlots();
        for (int i = 0; i < SLOTS.length; i++) {
            if ((SLOTS[i] & occupiedSlots) != 0) {
                hintHolders[i] = centerHintHolder;
            }
        }
    }

    private IHintHolder createHintHolder(Hint hint) {
        // Chosen by mask: exactly 1 gives the bottom holder, any mask with bit 4 (4 through 7)
        // gives the center-top holder, and exactly 2 gives the timed center holder. A mask of 3
        // throws.
        if (hint.slots == 1) {
            return new BottomHintSteadyHolder(root, hint, this::onHintHidden);
        } else if ((hint.slots & 4) != 0) {
            return new CenterTopSteadyHintHolder(root, hint, this::onHintHidden, this::onHintSlotsChanged);
        } else if (hint.slots == 2) {
            return new CenterHintTimedViewHolder(root, hint, this::onHintHidden);
        } else {
            throw new IllegalArgumentException("Not implemented for slots: " + hint.slots);
        }
    }

    private void onHintSlotsChanged(IHintHolder hintHolder, int oldSlots, int newSlots) {
        for (int i = 0; i < SLOTS.length; i++) {
            int slot = SLOTS[i];
            // Releases only the entries that point to this holder and whose bit left the mask; for
            // example, old 6 and new 4 free the index of slot 2.
            if (hintHolders[i] == hintHolder && (oldSlots & slot) != 0 && ((slot & newSlots) == 0)) {
                hintHolders[i] = null;
            }
        }

        showNextHint();
    }

    private void onHintHidden(IHintHolder hintHolder, int hiddenSlots) {
        for (int i = 0; i < hintHolders.length; i++) {
            // Clears every index this holder filled, whatever hiddenSlots says.
            if (hintHolders[i] == hintHolder) hintHolders[i] = null;
        }

        showNextHint();
    }

    private void doShowHint(Hint hint) {
        // Holders already in these slots are cancelled, not requeued, so their hints are lost.
        cancelHints(hint.slots);
        final IHintHolder hintHolder = createHintHolder(hint);
        hintHolder.show();
        int occupiedSlots = hintHolder.getOccupiedSlots();
        for (int i = 0; i < SLOTS.length; i++) {
            if ((SLOTS[i] & occupiedSlots) != 0) {
                hintHolders[i] = hintHolder;
            }
        }
    }

    private int getFreeSlots() {
        // Starts from all three bits minus the locked ones; for example, locked 1 gives 7 ^ 1 = 6.
        int freeSlots = 7 ^ lockedSlots;
        for (IHintHolder hintHolder : hintHolders) {
            if (hintHolder != null) {
                // Removes occupied bits: free 6 with occupied 2 gives 6 ^ (2 & 6) = 4.
                freeSlots ^= hintHolder.getOccupiedSlots() & freeSlots;
            }
        }
        return freeSlots;
    }

    private void showNextHint() {
        int freeSlots = getFreeSlots();
        if (freeSlots == 0) return;
        Hint nextHint = postHintQueue.pollFirst(freeSlots);
        if (nextHint != null) {
            doShowHint(nextHint);
            // Recursion keeps placing queued hints until none fit the remaining free slots, so one
            // pass can fill several slots.
            showNextHint();
        }
    }

    void clearHintQueue() {
        postHintQueue.clear();
    }

    Hint getHint(int slot) {
        for (int i = 0; i < SLOTS.length; i++) {
            // A visible or pending holder in any requested slot wins; otherwise the first queued
            // hint whose slots fit entirely within the mask is returned.
            if ((slot & SLOTS[i]) != 0
                    && hintHolders[i] != null) {
                final IHintHolder.HintState state = hintHolders[i].getState();
                if (state == IHintHolder.HintState.Hiding || state == IHintHolder.HintState.Hidden)
                    continue;

                return hintHolders[i].getHint();
            }
        }

        return postHintQueue.peekFirst(slot);
    }

    /**
     * Checks only the queue, not hints currently shown.
     */
    public boolean containsHint(Hints id) {
        return postHintQueue.contains(id);
    }

    public boolean containsHint(Hint hintObj) {
        return postHintQueue.contains(hintObj);
    }
}
