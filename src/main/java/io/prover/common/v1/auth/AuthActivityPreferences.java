package io.prover.common.v1.auth;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * What AuthActivity (extra "authPrefs") needs from the app: the activity to open after signing
 * in (null: go back to the screen that asked for the sign-in) and the help page.
 */
public class AuthActivityPreferences implements Serializable {
    @Nullable
    public final Class<? extends Activity> mainActivity;
    public final IHelperPage helperPage;

    public AuthActivityPreferences(@Nullable Class<? extends Activity> mainActivity, IHelperPage helperPage) {
        this.mainActivity = mainActivity;
        this.helperPage = helperPage;
    }
}
