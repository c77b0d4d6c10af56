package io.prover.swypeid.tasks;

import static io.prover.common.v1.transport.api2.ProverTransportTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.ProverTransportTest.Reply;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.firstlaunch.InstallReferrerClient;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Invite links: from the store's install referrer to the referrer set on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProverApplication.class)
public class InviteLinkTest {
    private BackendServer server;
    private Context context;
    private ProverTransport transport;
    private String annCode;

    @Before
    public void setUp() throws IOException {
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
        transport = ProverTransport.getInstance(context);
        signIn("ann@example.com");
        Reply<IReferralUser> ann = new Reply<>();
        transport.getReferralUser(false, null, null, ann.listener());
        annCode = ann.await().data.getCode();
        signIn("bob@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String login) {
        Reply<Session> session = new Reply<>();
        transport.signIn(login, "secret", session.listener());
        session.await();
    }

    /** Play Store's install referrer service, as a phone that installed the app from an invite has it. */
    private void installStoreWithReferrer(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void installReferrerInviteReachesTheMainScreensHostAndSetsTheReferrer() {
        installStoreWithReferrer("utm_source=invite&utm_campaign=1&utm_content=" + annCode);
        new InstallReferrerClient(context).checkInstallReferrer();
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("postApplyUri"));
        Uri stored = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("postApplyUri", null));
        // MainActivity.onResume applies only links of this host
        assertEquals("links.sample.example", stored.getHost());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new SetReferrerByUriTask(stored, activity).run();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Your referrer is now " + annCode + ".", dialogText());
        Reply<IReferralUser> referrer = new Reply<>();
        transport.getReferrer(referrer.listener());
        assertEquals(annCode, referrer.await().data.getCode());
    }

    @Test
    public void badInviteIsRefusedHereAndALoopByTheServer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=abc"), activity).run();
        assertEquals("abc is not a valid referrer.", dialogText());

        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=ann@example.com"), activity).run();
        await(() -> dialogText().startsWith("Your referrer"));
        assertEquals("Your referrer is now " + annCode + ".", dialogText());

        // Ann may not name Bob, whom she invited
        signIn("ann@example.com");
        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=bob@example.com"), activity).run();
        await(() -> !dialogText().startsWith("Your referrer"));
        assertEquals("You can't be invited by yourself or by someone you invited", dialogText());
    }
}
