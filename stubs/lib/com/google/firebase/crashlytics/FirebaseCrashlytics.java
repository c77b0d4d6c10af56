// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics):
// sends nothing, only writes to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Returns a fixed singleton with no check, unlike Firebase, which throws when no default
     * FirebaseApp is initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey: " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void sendUnsentReports() {
        Log.d(TAG, "sendUnsentReports");
    }

    public void log(String message) {
        Log.d(TAG, "log: " + message);
    }
}
