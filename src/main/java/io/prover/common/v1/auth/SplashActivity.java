package io.prover.common.v1.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.prover.common.transport.base.SessionManager;

/**
 * The launcher: opens the app's main activity when a session is stored, else the sign-in page,
 * and finishes.
 */
public abstract class SplashActivity extends Activity {

    protected abstract AuthActivityPreferences getPreferences();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthActivityPreferences prefs = getPreferences();
        Intent next;
        if (SessionManager.INSTANCE.isSessionValid() && prefs.mainActivity != null) {
            next = new Intent(this, prefs.mainActivity);
        } else {
            next = new Intent(this, AuthActivity.class).putExtra(AuthActivity.EXTRA_PREFS, prefs);
        }
        startActivity(next);
        finish();
    }
}
