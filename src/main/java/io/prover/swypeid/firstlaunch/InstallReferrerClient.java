/*
 * Asks the Play install referrer service, asynchronously, for the referrer string the app was
 * installed with. When the connection reports OK, the referrer is parsed as a query string. An
 * install tagged utm_campaign=1 with a utm_content value then saves an invite URI under
 * "postApplyUri" in the default shared preferences.
 */
package io.prover.swypeid.firstlaunch;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerStateListener;

public class InstallReferrerClient {
    private final Context context;

    public InstallReferrerClient(Context context) {
        // The application context is kept, so holding this object does not retain an Activity.
        this.context = context.getApplicationContext();
    }

    public void checkInstallReferrer() {
        final com.android.installreferrer.api.InstallReferrerClient referrerClient =
                com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();

        // Connection is asynchronous; the result arrives only in the callback.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Log.d("proverSwypeId", "Install Referrer Initialised: " + responseCode);

                // Only OK reads the referrer and closes the connection; any other response code
                // leaves it unread and open.
                if (responseCode == com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.OK) {
                    checkInstallReferrer(referrerClient);
                    referrerClient.endConnection();
                }

            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private void checkInstallReferrer(final com.android.installreferrer.api.InstallReferrerClient referrerClient) {
        String referrerUrl = null;
        try {
            // The service call can throw RemoteException, which is logged below, and nothing is
            // stored.
            referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
            Log.d("proverSwypeId", "Install Referrer got referrer" + referrerUrl);

            if (referrerUrl == null) {
                return;
            }

            // prefix with '?' so the referrer is parsed as a query string
            referrerUrl = "?" + referrerUrl;
            // For example, "utm_campaign=1&utm_content=abc" becomes
            // "?utm_campaign=1&utm_content=abc", which yields campaign "1" and content "abc".
            Uri uri = Uri.parse(referrerUrl);
            String utm_campaign = uri.getQueryParameter("utm_campaign");
            String utm_content = uri.getQueryParameter("utm_content");

            // Requires the campaign to be exactly "1" and a content value present; the value,
            // already decoded by getQueryParameter, is appended unchanged.
            if ("1".equals(utm_campaign)) {
                if (utm_content != null) {
                    String inviteUri = "https://links.sample.example/?invite=" + utm_content;
                    // apply writes asynchronously and overwrites any earlier value under the same
                    // key.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putString("postApplyUri", inviteUri).apply();
                }
            }
        } catch (RemoteException e) {
            Log.e("proverSwypeId","checkInstallReferrer: ", e);
        }
    }

}
