/*
 * Exercises three ways an invite code becomes the signed-in user's referrer: a browsable link
 * opened through SplashActivity, an install referrer string returned by the store's service on
 * first launch, and SetReferrerByUriTask run directly. setUp starts the backend by signing in
 * through MainScreen and reads that account's referral code. It then signs in as a second login,
 * so every test applies the first account's code to the second. The first two tests expect the
 * pending link under Const.KEY_POST_APPLY_URI, which the main screen then applies, clears and
 * announces in a dialog.
 */
package io.prover.swypeid.tasks;

import static io.prover.common.v1.transport.api2.ProverTransportTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.ProverTransportTest.Reply;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.Const;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.SplashActivity;
import io.prover.swypeid.SwypeIdApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Invite links, opened with the app or from the store's install referrer, applied by the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwypeIdApplication.class)
public class InviteLinkTest {
    /**
     * Started by MainScreen.signIn in setUp and stopped in tearDown after every test.
     */
    private BackendServer server;
    private Context context;
    private ProverTransport transport;
    /**
     * Referral code of the account MainScreen.signIn opened; each test expects it to become the
     * referrer of the login signed in afterwards.
     */
    private String annCode;

    @Before
    public void setUp() throws IOException {
        server = MainScreen.signIn();
        context = RuntimeEnvironment.getApplication();
        transport = ProverTransport.getInstance(context);
        Reply<IReferralUser> ann = new Reply<>();
        // Read while the first account is still signed in, before the session switches to the
        // second login.
        transport.getReferralUser(false, null, null, ann.listener());
        annCode = ann.await().data.getCode();
        // From here on the transport's session belongs to this login, so referrer changes act on
        // it.
        signIn("bob@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String login) {
        Reply<Session> session = new Reply<>();
        // Every login here uses the same password; await blocks until the server answers, so later
        // calls run with the new session.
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
        // The package, the service under it and its intent filter let a bind for the install
        // referrer action resolve to this component.
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The binder stub answers each request with a bundle whose install_referrer entry is the
        // given string, so the app reads exactly that text.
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
        // Only the most recently shown dialog counts, so an earlier message is hidden once another
        // dialog appears.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The messages of the dialogs shown so far (the main screen may show its own). */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view are skipped instead of breaking the lookup.
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    /** The main screen's next resume applies the stored link once: the referrer is set and the user told. */
    private void mainScreenAppliesTheInvite() {
        MainScreen.open();
        // Searches every shown dialog rather than only the latest, because the main screen may
        // show another dialog after the referrer message.
        MainScreen.waitFor(() -> messages().contains("Your referrer is now " + annCode + "."));
        // The pending link must be gone once applied, so a later resume does not apply it a second
        // time.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(Const.KEY_POST_APPLY_URI));
        Reply<IReferralUser> referrer = new Reply<>();
        // Checks the server side as well: the referrer it reports for the second login carries the
        // first account's code.
        transport.getReferrer(referrer.listener());
        assertEquals(annCode, referrer.await().data.getCode());
    }

    @Test
    public void anInviteLinkOpenedWithTheAppIsAppliedOnTheMainScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.sample.example/?invite=" + annCode))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's link filter must route this browsable link to SplashActivity and not to
        // another activity.
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // Only the start request is checked here; the main screen is opened separately below.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        mainScreenAppliesTheInvite();
    }

    @Test
    public void anInstallReferrerInviteIsStoredOnTheFirstLaunchAndAppliedOnTheMainScreen() {
        // The referrer string is made of key=value pairs joined by &, and the invite code travels
        // in utm_content.
        installStoreWithReferrer("utm_source=invite&utm_campaign=1&utm_content=" + annCode);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The referrer is fetched after launch, so the test waits until the link has been stored
        // before opening the main screen.
        MainScreen.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).contains(Const.KEY_POST_APPLY_URI));
        mainScreenAppliesTheInvite();
    }

    @Test
    public void badInviteIsRefusedHereAndALoopByTheServer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // "abc" is turned down without a server call: the refusal dialog is already showing when
        // run returns.
        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=abc"), activity).run();
        assertEquals("abc is not a valid referrer.", dialogText());

        // A login name is accepted as an invite; the answer comes from the server later, hence the
        // wait for the success text.
        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=ann@example.com"), activity).run();
        await(() -> dialogText().startsWith("Your referrer"));
        assertEquals("Your referrer is now " + annCode + ".", dialogText());

        // Ann may not name Bob, whom she invited
        signIn("ann@example.com");
        // The second login already has the first account as referrer, so naming it back would form
        // a loop, which the server refuses.
        new SetReferrerByUriTask(Uri.parse("https://links.sample.example/?invite=bob@example.com"), activity).run();
        // Waits until the latest dialog no longer shows the earlier success text, meaning the
        // server's refusal has arrived.
        await(() -> !dialogText().startsWith("Your referrer"));
        assertEquals("You can't be invited by yourself or by someone you invited", dialogText());
    }
}
