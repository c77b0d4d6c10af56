/*
 * Contract for a displayed hint that occupies slot bits and reports its lifecycle state; the
 * nested listeners let the hint tell its owner when it hides or its slots change.
 */
package io.prover.swypeid.viewholder.hints;

public interface IHintHolder {
    void show();

    void hide();

    void cancel();

    int getOccupiedSlots();

    Hint getHint();

    HintState getState();

    enum HintState {
        ExpectingToShow,
        Visible,
        Minifying,
        Minified,
        Hiding,
        Hidden
    }

    interface OnHintSlotsChanged {
        void ohHintSlotsChanged(IHintHolder hintHolder, int oldSlots, int newSlots);
    }

    interface OnHintHiddenListener {
        void onHintHidden(IHintHolder me, int occupiedSlots);
    }
}
