/*
 * Splash entry that starts the install-referrer check on first launch and stores any incoming link
 * under KEY_POST_APPLY_URI. MainActivity.onResume later reads and deletes it.
 */
package io.prover.swypeid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import io.prover.common.v1.auth.AuthActivityPreferences;
import io.prover.swypeid.firstlaunch.InstallReferrerClient;

public class SplashActivity extends io.prover.common.v1.auth.SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = getSharedPreferences("localStorage", MODE_PRIVATE);
        // The check is on the key's presence, not its value. The flag is written before the
        // referrer check, so the check starts once per app data.
        if(!pref.contains("gotFirstLaunch")){
            pref.edit().putBoolean("gotFirstLaunch", true).apply();
            new InstallReferrerClient(this).checkInstallReferrer();
        }
        // The launch intent is read before super.onCreate runs. Its link is saved whatever its
        // host, while onNewIntent saves only links whose host matches.
        final Intent originalIntent = getIntent();
        super.onCreate(savedInstanceState);
        if(originalIntent!=null && originalIntent.getData()!=null)
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString(Const.KEY_POST_APPLY_URI, originalIntent.getDataString()).apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null && intent.getData()!=null && "links.sample.example".equals(intent.getData().getHost()))
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(Const.KEY_POST_APPLY_URI, intent.getDataString()).apply();
    }

    @Override
    protected AuthActivityPreferences getPreferences() {
        return Settings.authActivityPreferences();
    }
}
