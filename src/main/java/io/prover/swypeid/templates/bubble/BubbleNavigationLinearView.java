package io.prover.swypeid.templates.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * A row of BubbleToggleViews of which at most one is active. A tap activates the tapped item
 * while items are clickable.
 */
public class BubbleNavigationLinearView extends LinearLayout {
    private boolean itemsClickable = true;

    public BubbleNavigationLinearView(Context context) {
        this(context, null);
    }

    public BubbleNavigationLinearView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BubbleToggleView) {
            child.setOnClickListener(v -> setCurrentActiveItem(indexOfChild(v)));
            child.setClickable(itemsClickable);
        }
    }

    public void setItemsClickable(boolean clickable) {
        itemsClickable = clickable;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BubbleToggleView) {
                getChildAt(i).setClickable(clickable);
            }
        }
    }

    @Nullable
    public BubbleToggleView getToggleViewAt(int position) {
        View child = getChildAt(position);
        return child instanceof BubbleToggleView ? (BubbleToggleView) child : null;
    }

    /**
     * Activates the item at position and deactivates the others; -1 leaves none active.
     */
    public void setCurrentActiveItem(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            BubbleToggleView item = getToggleViewAt(i);
            if (item == null) {
                continue;
            }
            if (i == position) {
                if (!item.isActive()) {
                    item.activate();
                }
            } else if (item.isActive()) {
                item.deactivate();
            }
        }
    }

    public void deactivateCurrent() {
        setCurrentActiveItem(-1);
    }
}
