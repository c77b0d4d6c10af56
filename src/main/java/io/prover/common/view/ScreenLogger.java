/*
 * Builds a dimmed scroll view holding a small white text view and adds it to root. It is
 * constrained between the anchors when root is a ConstraintLayout, and otherwise fills root. Each
 * message is appended as a span while a running count is kept, and the count drives trimming from
 * the front. A shown log is scrolled to the newest text after layout.
 */
package io.prover.common.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.model.ILogger;

/**
 * The on-screen log: the latest lines over the screen, between anchor2 (or the top) and anchor.
 * Warnings show yellow, errors red.
 */
public class ScreenLogger implements ILogger {
    private static final int MAX_LINES = 40;

    private final ScrollView scrollView;
    private final TextView textView;
    private int lines;

    public ScreenLogger(ViewGroup root, @IdRes int anchor, @IdRes int anchor2) {
        float density = root.getResources().getDisplayMetrics().density;
        scrollView = new ScrollView(root.getContext());
        // Black at alpha 0x99, about 60 percent opaque.
        scrollView.setBackgroundColor(0x99000000);
        textView = new TextView(root.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        int padding = (int) (4 * density);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (root instanceof ConstraintLayout) {
            // Zero width and height mean match constraints, so the view fills the space between
            // its constraints.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            // An anchor2 of 0 means no view id, so the top is pinned to the parent instead.
            if (anchor2 != 0) {
                params.topToBottom = anchor2;
            } else {
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            }
            params.bottomToTop = anchor;
            root.addView(scrollView, params);
        } else {
            root.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setVisible(boolean visible) {
        scrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            scrollView.bringToFront();
            // Posted so that scrolling runs after layout has measured the text; scrolling at once
            // could stop short of the end.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    public void toggleVisible() {
        setVisible(scrollView.getVisibility() != View.VISIBLE);
    }

    /**
     * Main thread only; the oldest line goes when there are MAX_LINES.
     */
    @Override
    public void addToScreenLog(String message, int level) {
        if (lines == MAX_LINES) {
            CharSequence text = textView.getText();
            // Cuts everything up to and including the first newline, which ends the oldest
            // appended message.
            int firstEnd = text.toString().indexOf('\n');
            textView.setText(text.subSequence(firstEnd + 1, text.length()));
            lines--;
        }
        // The separator goes before every message but the first, so the text never ends in a
        // newline and the trim above can find the first message's end.
        SpannableString line = new SpannableString((lines > 0 ? "\n" : "") + message);
        // Compared as Log priorities, so ASSERT also shows red, while INFO and DEBUG keep the
        // white text colour.
        if (level >= Log.WARN) {
            line.setSpan(new ForegroundColorSpan(level >= Log.ERROR ? Color.RED : Color.YELLOW), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.append(line);
        lines++;
        // A hidden log skips scrolling; setVisible scrolls to the end when the log is shown.
        if (scrollView.getVisibility() == View.VISIBLE) {
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
    }
}
