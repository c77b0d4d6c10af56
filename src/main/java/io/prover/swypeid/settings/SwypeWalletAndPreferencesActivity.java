/*
 * A settings activity that opens on a given page index. start puts the page index, the pages from
 * Settings.preferencesPages and the wallet class into the Intent as extras. onCreate creates the
 * PermissionManager that getPermissionManager returns. Every onResume calls
 * SwypeIdApplication.ensureSession.
 */
package io.prover.swypeid.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.prefs.WalletAndPreferencesActivity;
import io.prover.common.v1.prefs.BalanceHolderV1;
import io.prover.swypeid.PermissionManager;
import io.prover.swypeid.Settings;
import io.prover.swypeid.SwypeIdApplication;

public class SwypeWalletAndPreferencesActivity extends WalletAndPreferencesActivity {
    private PermissionManager permissionManager;

    public static void start(Context context, int page, String selectedCameraId) {
        IPreferencesPage[] pages = Settings.preferencesPages(context, selectedCameraId);
        // The page array goes in as a Parcelable array, and BalanceHolderV1.class goes in as
        // Serializable, since Class implements it.
        context.startActivity(
                new Intent(context, SwypeWalletAndPreferencesActivity.class)
                        .putExtra("page", page)
                        .putExtra("pages", pages)
                        .putExtra("walletClass", BalanceHolderV1.class)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPermissionManager returns null until onCreate has run.
        this.permissionManager = new PermissionManager(this);
    }

    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including a return from another app, not just on first start.
        SwypeIdApplication.ensureSession(this);
    }
}
