package io.prover.common.util;

import java.util.Map;
import java.util.Objects;

/**
 * One breadcrumb log line kept for error reports. Equal entries (same message, data and error)
 * logged one after another are kept once, with a repeat counter.
 */
public class LogEntry {
    private final long time = System.currentTimeMillis();
    private final String message;
    private final Map<String, String> customData;
    private final Throwable throwable;
    private int counter = 1;

    public LogEntry(String message, Map<String, String> customData, Throwable throwable) {
        this.message = message;
        this.customData = customData;
        this.throwable = throwable;
    }

    public void increaseCounter() {
        counter++;
    }

    /**
     * The time, counter and stack trace text stay out: the counter counts equal entries.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogEntry))
            return false;
        LogEntry other = (LogEntry) o;
        return Objects.equals(message, other.message)
                && Objects.equals(customData, other.customData)
                && Objects.equals(throwable, other.throwable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, customData, throwable);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", time)).append(' ').append(message);
        if (customData != null && !customData.isEmpty())
            sb.append(' ').append(customData);
        if (counter > 1)
            sb.append(" (x").append(counter).append(')');
        if (throwable != null)
            sb.append(": ").append(throwable);
        return sb.toString();
    }
}
