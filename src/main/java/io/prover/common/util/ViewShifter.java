package io.prover.common.util;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Translates a view by the sum of the shifts of all its sources, so, e.g., the window-inset shift
 * and an animated offset of the same view add up instead of overwriting each other. There is one
 * shifter per view; it holds the view weakly, so the table does not keep views alive.
 */
public class ViewShifter implements IViewShifter {

    private static final Map<View, ViewShifter> shifters = new WeakHashMap<>();

    private final WeakReference<View> view;
    private final SparseArray<int[]> shifts = new SparseArray<>();

    private ViewShifter(View view) {
        this.view = new WeakReference<>(view);
    }

    public static IViewShifter viewShifterFor(View view) {
        ViewShifter shifter = shifters.get(view);
        if (shifter == null) {
            shifter = new ViewShifter(view);
            shifters.put(view, shifter);
        }
        return shifter;
    }

    @Override
    public void setViewShift(int key, int shiftX, int shiftY) {
        shifts.put(key, new int[]{shiftX, shiftY});
        int x = 0, y = 0;
        for (int i = 0; i < shifts.size(); i++) {
            x += shifts.valueAt(i)[0];
            y += shifts.valueAt(i)[1];
        }
        View view = this.view.get();
        if (view != null) {
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }
}
