/*
 * Keeps a static reference to the Application instance, set in onCreate, so the static getters
 * work from anywhere after startup. It also counts activities between onStart and onStop through
 * lifecycle callbacks. Before onCreate runs, getApp returns null and getAppPackageName throws a
 * NullPointerException.
 */
package io.prover.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: reachable from anywhere through getApp(), and counts its started activities.
 */
public class ProverApplication extends Application {

    private static ProverApplication app;

    private int startedActivities;

    public static ProverApplication getApp() {
        return app;
    }

    public static String getAppPackageName() {
        return app.getPackageName();
    }

    public int getStartedActivities() {
        return startedActivities;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Started minus stopped: 0 means no activity is between onStart and onStop.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
