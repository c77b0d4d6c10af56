package io.prover.common.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.prover.common.util.ErrorReporter;

/**
 * Base of the apps' permission managers, which ask for runtime permissions.
 */
public class PermissionManager {

    public PermissionManager() {
    }

    /**
     * An activity hands on the answers it got; each is written to the error log, so that reports
     * tell which permissions the user refused.
     */
    public static void onPermissionRequestDone(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            ErrorReporter.log(activity.getClass().getSimpleName() + ": " + permissions[i]
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
        }
    }
}
