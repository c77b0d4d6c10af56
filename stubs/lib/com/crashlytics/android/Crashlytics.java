// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): sends nothing, only
// writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserEmail(String email) {
        Log.d(TAG, "setUserEmail: " + email);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
