package io.prover.common.v1.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.prover.common.util.ErrorReporter;
import io.prover.common.util.LogEntry;
import io.prover.common.util.LogcatCollector;
import io.prover.common.util.ShareErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reports errors and log messages to Firebase Crashlytics and keeps bounded in-memory copies,
 * which share hands to ShareErrorReporter. reportError attaches custom keys and, when asked,
 * recent logcat lines packed into numbered pages; it then records the exception and asks
 * Crashlytics to send pending reports. The log overloads all end in the three-argument form, which
 * folds a repeat of the last entry into a counter. Both lists are guarded by this object's
 * monitor, but the Crashlytics calls in reportError run outside it.
 */
public class CrashlyticsErrorReporter implements ErrorReporter.IErrorReporter {

    private static final int MAX_ENTRIES = 100;
    private static final int MAX_EXCEPTIONS = 50;

    @Override
    public synchronized void share(Context context, String flavor) {
        // This runs under the same lock as log and the exception append, so neither list is
        // changed by this class during the call.
        new ShareErrorReporter(context).share(exceptions, logEntries, flavor, 1000);
    }

    final private List<LogEntry> logEntries = new ArrayList<LogEntry>();
    final private List<Throwable> exceptions = new ArrayList<Throwable>();

    @Override
    public void reportError(Throwable ex, Map<String, String> customData, int includeLogLines) {
        FirebaseCrashlytics crashlyticsContext = FirebaseCrashlytics.getInstance();

        if (customData != null) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                crashlyticsContext.setCustomKey(entry.getKey(), entry.getValue());
            }
        }

        if (includeLogLines > 0) {
            LogcatCollector logcat = new LogcatCollector();
            List<String> logLInes = logcat.getLogLInes(includeLogLines);
            Map<String, String> packedLog = packTheLog(logLInes);
            for (Map.Entry<String, String> entry : packedLog.entrySet()) {
                crashlyticsContext.setCustomKey(entry.getKey(), entry.getValue());
            }
        }

        crashlyticsContext.recordException(ex);
        try {
            // A failure here is only logged, so the exception is still stored in the local list
            // below.
            crashlyticsContext.sendUnsentReports();
        } catch (Exception e) {
            Log.e("io.prover.", "sendException: ", e);
        }

        synchronized (this) {
            exceptions.add(ex);

            if (exceptions.size() > MAX_EXCEPTIONS) {
                // Once more than 50 exceptions are stored, the oldest 25 are dropped, leaving 26.
                exceptions.subList(0, MAX_EXCEPTIONS / 2).clear();
            }
        }

    }

    @Override
    public void log(String message) {
        this.log(message, null, null);
    }

    @Override
    public void log(String message, Map<String, String> customData) {
        this.log(message, customData, null);
    }

    @Override
    public synchronized void log(String message, Map<String, String> customData, Throwable throwable) {

        LogEntry logEntry = new LogEntry(message, customData, throwable);

        //If this log entry is the same as the lastone, increase the counter
        if (logEntries.size() > 0 && logEntries.get(logEntries.size() - 1).equals(logEntry)) {
            logEntries.get(logEntries.size() - 1).increaseCounter();
        } else {

            //append it to the list
            logEntries.add(logEntry);

            //furthermore send it to the firebase log
            FirebaseCrashlytics crashlyticsContext = FirebaseCrashlytics.getInstance();

            if (customData != null) {
                for (Map.Entry<String, String> entry : customData.entrySet()) {
                    crashlyticsContext.setCustomKey(entry.getKey(), entry.getValue());
                }
            }

            crashlyticsContext.log(message);

            if (logEntries.size() > MAX_ENTRIES) {
                // Once the list passes 100 entries, the oldest 30 are removed in one step, leaving
                // 71.
                logEntries.subList(0, 30).clear();
            }
        }
    }


    /**
     * Splits logcat lines into pages of about 1024 characters, keyed zlogcat_00, zlogcat_01 and so
     * on. It walks from the end of the list, so page 00 holds the last lines. Each line is written
     * as "line", its index and a colon, then the text and a newline.
     */
    private Map<String, String> packTheLog(List<String> logLInes) {

        Map<String, String> ret = new HashMap<String, String>();
        List<String> toLog = new ArrayList<String>();

        //need to be split into several pages:
        int maxPageLen = 1024;

        StringBuilder pageBuilder = new StringBuilder();

        for (int i = logLInes.size() - 1; i >= 0; i--) {

            String line = logLInes.get(i);

            if (line.contains("com.google.android.gms")) {
                continue;
            }

            if (line.contains("--------- beginning of")) {
                continue;
            }

            // A page is flushed before a line that would take it past 1024 characters. An empty
            // page always accepts the line, so one long line can fill a page on its own.
            if (pageBuilder.length() != 0 && pageBuilder.length() + line.length() > maxPageLen) {
                toLog.add(pageBuilder.toString());
                pageBuilder.replace(0, pageBuilder.length(), "");

                if (toLog.size() >= 64) {
                    // After 64 pages the loop stops, and the line that caused the flush is left
                    // out.
                    break;
                }
            }
            pageBuilder.append("line");
            pageBuilder.append(i);
            pageBuilder.append(":");

            pageBuilder.append(line);
            pageBuilder.append("\n");
        }

        if (pageBuilder.length() != 0) {
            toLog.add(pageBuilder.toString());
        }

        for (int i = toLog.size() - 1; i >= 0; i--) {
            // %02d pads the page number, so page 3 becomes zlogcat_03.
            ret.put(
                    String.format(Locale.US, "zlogcat_%02d", i
                    ),
                    toLog.get(i));
        }

        return ret;
    }

}
