package io.prover.common.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Static entry point for error reports and breadcrumb logs. Everything goes to logcat, and to the
 * reporter set with setReporter (the application sets one at start).
 */
public class ErrorReporter {

    public interface IErrorReporter {
        void share(Context context, String flavor);

        void reportError(Throwable ex, Map<String, String> customData, int includeLogLines);

        void log(String message);

        void log(String message, Map<String, String> customData);

        void log(String message, Map<String, String> customData, Throwable throwable);
    }

    private static final String TAG = "ErrorReporter";
    private static volatile IErrorReporter reporter;

    public static void setReporter(IErrorReporter newReporter) {
        reporter = newReporter;
    }

    public static void log(String message) {
        Log.d(TAG, message);
        IErrorReporter r = reporter;
        if (r != null)
            r.log(message);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
        IErrorReporter r = reporter;
        if (r != null)
            r.log(message, null, throwable);
    }

    public static void reportError(Throwable ex) {
        reportError(ex, null, 0);
    }

    public static void reportError(Throwable ex, Map<String, String> customData) {
        reportError(ex, customData, 0);
    }

    public static void reportError(Throwable ex, Map<String, String> customData, int includeLogLines) {
        Log.e(TAG, "reportError", ex);
        IErrorReporter r = reporter;
        if (r != null)
            r.reportError(ex, customData, includeLogLines);
    }
}
