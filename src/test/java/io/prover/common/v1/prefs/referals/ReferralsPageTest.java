/*
 * Tests the wallet's referrals page against the local server's referral tree. setUp signs in four
 * users one after another on the shared ProverTransport and records each user's referral code in
 * codes. Sign-in replaces the transport's session, so the transport acts for whoever signed in
 * last. Tests call signIn and setReferrer to switch user and shape the tree. They then open
 * WalletAndPreferencesActivity, pull the RecyclerView out of ReferalsFragment, and read rows by
 * adapter position. Server calls are waited for with await, while idle advances the main looper so
 * queued UI work runs.
 */
package io.prover.common.v1.prefs.referals;

import static io.prover.common.v1.transport.api2.ProverTransportTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.ProverApplication;
import io.prover.common.prefs.WalletAndPreferencesActivity;
import io.prover.common.prefs.WalletTest;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.ProverTransportTest.Reply;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.host.CameraStandIn;
import io.prover.host.server.BackendServer;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The wallet's referrals page against the local server's referral tree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProverApplication.class, qualifiers = "w411dp-h1400dp")
public class ReferralsPageTest {
    private BackendServer server;
    private Context context;
    private ProverTransport transport;
    /**
     * Login to that user's referral code, filled once per test in setUp and used both to apply a
     * code and to compare against the page.
     */
    private final Map<String, String> codes = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        server = BackendServer.start();
        // the wallet's settings page reads the phone's cameras and encoder (kept for the process)
        CameraStandIn.install();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
        transport = ProverTransport.getInstance(context);
        for (String login : new String[]{"carl@example.com", "dora@example.com", "bob@example.com", "ann@example.com"}) {
            signIn(login);
            Reply<IReferralUser> user = new Reply<>();
            transport.getReferralUser(false, null, null, user.listener());
            // Passing false and nulls asks for the signed-in user's own referral record. Its code
            // is the one other users type to name this user as referrer.
            codes.put(login, user.await().data.getCode());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String login) {
        Reply<Session> session = new Reply<>();
        // Waiting on the reply ensures the transport holds the new session before the next call
        // goes out.
        transport.signIn(login, "secret", session.listener());
        session.await();
    }

    private void idle() {
        // Runs main-looper tasks due within one second of simulated time, so delayed posts and
        // RecyclerView layout passes complete before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private RecyclerView openPage() {
        WalletAndPreferencesActivity activity = Robolectric.buildActivity(WalletAndPreferencesActivity.class,
                WalletTest.walletIntent(context, 1)).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReferalsFragment) {
                return fragment.requireView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no referrals page");
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // calling this on such a row throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void applyReferrer(RecyclerView list, String code) {
        // The input lives inside a list row.
        EditText input = ((TextInputLayout) list.findViewById(R.id.referralIdInputLayout)).getEditText();
        input.requestFocus();
        idle();
        // The EditText is looked up again after focusing and idling, so the text goes into
        // whichever view the list shows at that moment rather than the one found before.
        input = ((TextInputLayout) list.findViewById(R.id.referralIdInputLayout)).getEditText();
        input.setText(code);
        list.findViewById(R.id.buttonApply).performClick();
    }

    private String snackbar(View view) {
        // The snackbar attaches to the window's root, so it is searched from the root view by
        // Material's snackbar_text id. Null means no snackbar is showing.
        TextView text = view.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void referrerSetByCodeCountsInTheInvitersTree() {
        signIn("bob@example.com");
        RecyclerView list = openPage();
        // own code, referrer field (nobody yet), tree header
        await(() -> list.getAdapter().getItemCount() == 4);
        idle();
        assertEquals(codes.get("bob@example.com"), text(row(list, 0), R.id.uidText));
        // The copy button on row 0 must put exactly the user's own code onto the clipboard's first
        // item.
        row(list, 0).findViewById(R.id.copyButton).performClick();
        assertEquals(codes.get("bob@example.com"), ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // neither an invite code nor an e-mail
        applyReferrer(list, "abc");
        await(() -> snackbar(list) != null);
        assertEquals("No user has the code or e-mail abc", snackbar(list));

        // Ann's real code is applied this time. The page does not show the result directly, so the
        // server is asked until it reports a referrer.
        applyReferrer(list, codes.get("ann@example.com"));
        await(() -> referrer() != null);
        assertEquals(codes.get("ann@example.com"), referrer().getCode());

        signIn("ann@example.com");
        RecyclerView annList = openPage();
        // Bob's link puts him in Ann's tree, giving her five rows with the header counter at 1.
        // Bob's row shows his e-mail masked.
        await(() -> annList.getAdapter().getItemCount() == 5);
        idle();
        assertEquals("1", text(row(annList, 2), R.id.counterView));
        assertEquals("b**@example.com", text(row(annList, 4), R.id.emailView));
    }

    @Test
    public void treeExpandsCollapsesAndFolds() {
        // Builds Ann with direct referrals Bob and Dora, and Carl one level below under Bob.
        setReferrer("bob@example.com", "ann@example.com");
        setReferrer("dora@example.com", "ann@example.com");
        setReferrer("carl@example.com", "bob@example.com");
        signIn("ann@example.com");
        RecyclerView list = openPage();
        // code, referrer, header, Ann, Bob, Dora
        await(() -> list.getAdapter().getItemCount() == 6);
        idle();
        // The header counts all three users in Ann's tree, Carl included, even though only the
        // direct referrals are listed. The row below it offers Expand all.
        assertEquals("3", text(row(list, 2), R.id.counterView));
        assertEquals("Expand all", text(row(list, 3), R.id.counterView));

        // Clicking Bob's row inserts Carl right after him at position 5, bringing the count to 7.
        // The toggle row then reads Collapse all.
        row(list, 4).performClick();
        await(() -> list.getAdapter().getItemCount() == 7);
        idle();
        assertEquals("● ●", text(row(list, 5), R.id.marks));
        assertEquals("c***@example.com", text(row(list, 5), R.id.emailView));
        assertEquals("Collapse all", text(row(list, 3), R.id.counterView));

        // The toggle row's counterView takes the click and collapses every branch, so only the
        // direct referrals remain.
        row(list, 3).findViewById(R.id.counterView).performClick();
        idle();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Expand all", text(row(list, 3), R.id.counterView));

        // the header folds the whole tree
        row(list, 2).performClick();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(list.findViewHolderForAdapterPosition(3));
    }

    /** The signed-in user's referrer on the server, or null. */
    private IReferralUser referrer() {
        AtomicReference<IReferralUser> user = new AtomicReference<>();
        // A separate answered flag is needed because "no referrer" arrives as null, which
        // Reply.await would never accept as done.
        AtomicBoolean answered = new AtomicBoolean();
        transport.getReferrer(new INetworkRequestListener.Builder<IReferralUser>()
                .done((request, referrer) -> {
                    user.set(referrer);
                    answered.set(true);
                })
                .build());
        await(answered::get);
        return user.get();
    }

    private void setReferrer(String login, String referrer) {
        // Signs in as login, then names referrer by that user's recorded code. The session is left
        // as login afterwards.
        signIn(login);
        Reply<String> set = new Reply<>();
        transport.setReferrer(codes.get(referrer), null, set.listener());
        set.await();
    }
}
