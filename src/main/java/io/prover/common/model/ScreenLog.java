package io.prover.common.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen log of a screen: lines may come from any thread; the last MAX_LINES are kept and
 * handed, each once, on the main thread to the view, which gets the kept ones when it is set.
 */
public class ScreenLog implements ILogger {
    private static final int MAX_LINES = 50;
    private static final String TAG = "ScreenLog";

    private static class Line {
        final long number;
        final String message;
        final int level;

        Line(long number, String message, int level) {
            this.number = number;
            this.message = message;
            this.level = level;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    private long added;
    private long delivered;
    private ILogger view;

    @Override
    public void addToScreenLog(String message, int level) {
        Log.println(level < Log.VERBOSE ? Log.DEBUG : level, TAG, message);
        synchronized (lines) {
            if (lines.size() == MAX_LINES) {
                lines.removeFirst();
            }
            lines.addLast(new Line(added++, message, level));
        }
        handler.post(this::deliver);
    }

    /**
     * Main thread only.
     */
    public void setView(ILogger view) {
        this.view = view;
        delivered = 0;
        deliver();
    }

    private void deliver() {
        if (view == null) {
            return;
        }
        List<Line> fresh = new ArrayList<>();
        synchronized (lines) {
            for (Line line : lines) {
                if (line.number >= delivered) {
                    fresh.add(line);
                }
            }
            delivered = added;
        }
        for (Line line : fresh) {
            view.addToScreenLog(line.message, line.level);
        }
    }
}
