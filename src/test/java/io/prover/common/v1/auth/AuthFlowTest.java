/*
 * End-to-end tests of launch, sign-in and the help page, run against an in-process BackendServer.
 * Each test starts the server, points the app's server-URL preference at it, and drives activities
 * through Robolectric. Navigation is checked by taking intents in order from the shadow
 * application's queue of started activities. Asynchronous results are waited for with
 * ProverTransportTest.await, which also runs the main looper. The tests read the SessionManager
 * and AuthManager singletons to confirm what sign-in stored.
 */
package io.prover.common.v1.auth;

import static io.prover.common.v1.transport.api2.ProverTransportTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.Const;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.Settings;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch, sign-in and help from the manifest's launcher (the app's SplashActivity), against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // A new server per test, stopped in tearDown, so every test starts from the server's
        // initial accounts.
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is already in place before any activity or
        // transport reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freshStartSignsInAndOpensMain() {
        // Resolving the launcher intent through the package manager checks that the manifest's
        // launcher really is SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(io.prover.swypeid.SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(io.prover.swypeid.SplashActivity.class, launch).setup().get();
        // With no stored session, the splash finishes itself and queues AuthActivity. nextStarted
        // takes that intent and hands it to the next activity build.
        assertTrue(splash.isFinishing());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, nextStarted(AuthActivity.class)).setup().get();
        assertEquals("Sign in", auth.getTitle().toString());

        signIn(auth, "ann@example.com");
        // signIn only clicks the button; the request is asynchronous, so the test waits until
        // AuthActivity finishes before it looks for MainActivity.
        await(auth::isFinishing);
        nextStarted(MainActivity.class);
        assertTrue(SessionManager.INSTANCE.isSessionValid());
        assertEquals("ann@example.com", AuthManager.getInstance(app).getStoredLogin());
        // The stored session must be the one the transport is using, not just any valid session.
        assertEquals(ProverTransport.getInstance(app).getSession(), AuthManager.getInstance(app).getStoredSession());
    }

    @Test
    public void laterLaunchFromALinkGoesStraightToMainAndKeepsTheLink() {
        // A stored session stands for an earlier sign-in, so the splash should skip AuthActivity
        // entirely.
        AuthManager.getInstance(app).storeSession("ann@example.com", new Session("t1"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.sample.example/invite?code=ABC234"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // The BROWSABLE VIEW intent, restricted to this package, must resolve to SplashActivity,
        // which shows the manifest routes such links there.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(io.prover.swypeid.SplashActivity.class.getName(), launcher.name);
        Robolectric.buildActivity(io.prover.swypeid.SplashActivity.class, link).setup();
        nextStarted(MainActivity.class);
        assertEquals(new Session("t1"), ProverTransport.getInstance(app).getSession());
        // The link is kept in default preferences under KEY_POST_APPLY_URI, so MainActivity can
        // act on it after start-up.
        assertEquals(link.getDataString(), PreferenceManager.getDefaultSharedPreferences(app).getString(Const.KEY_POST_APPLY_URI, null));
    }

    @Test
    public void emptyAndMalformedLoginsAreRefusedWithAMessage() {
        // Starting AuthActivity directly with the preferences from Settings skips the splash.
        Intent intent = new Intent(app, AuthActivity.class)
                .putExtra("authPrefs", Settings.authActivityPreferences());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        TextInputLayout login = auth.findViewById(R.id.loginLayout);
        TextView error = auth.findViewById(R.id.authError);

        // A blank login fails the local check: the field shows its error, and no progress
        // indicator appears because no request is sent.
        signIn(auth, "  ");
        assertEquals("Enter your e-mail", String.valueOf(login.getError()));
        assertFalse(auth.findViewById(R.id.signInProgress).isShown());

        // A non-blank login passes the local check and clears the field error. The refusal then
        // arrives asynchronously in the authError view, so the test waits for it to be shown.
        signIn(auth, "ann");
        assertNull(login.getError());
        await(error::isShown);
        assertEquals("The login is an e-mail address", error.getText().toString());
        // After a refusal the button is enabled again, the activity stays open, no session exists
        // and no further activity was started.
        assertTrue(auth.findViewById(R.id.signInButton).isEnabled());
        assertFalse(auth.isFinishing());
        assertFalse(SessionManager.INSTANCE.isSessionValid());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void helpPageShowsHelpAndStartsTraining() {
        Intent intent = new Intent(app, AuthActivity.class)
                .putExtra("authPrefs", Settings.authActivityPreferences())
                .putExtra("page", new AuthPage(AuthPageType.Help, R.drawable.ic_swype_id));
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        assertEquals("Help", auth.getTitle().toString());
        assertNull(auth.findViewById(R.id.loginLayout));
        assertTrue(((TextView) auth.findViewById(R.id.helpText)).getText().toString().startsWith("Record a proof video"));

        // The training button starts the training activity by class name.
        auth.findViewById(R.id.trainSwypeCodeButton).performClick();
        assertEquals("io.prover.swypeid.TrainSwypeCodeActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills the login field and a fixed password, then clicks sign-in. It does not wait for the
     * result; callers wait on whatever outcome they expect.
     */
    private static void signIn(AuthActivity auth, String login) {
        ((TextInputLayout) auth.findViewById(R.id.loginLayout)).getEditText().setText(login);
        ((TextInputLayout) auth.findViewById(R.id.passwordLayout)).getEditText().setText("secret");
        View button = auth.findViewById(R.id.signInButton);
        button.performClick();
    }

    /**
     * Takes the next started intent off the shadow queue, so each call consumes one entry. It
     * asserts the intent targets cls and returns it so the test can launch that activity.
     */
    private Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
