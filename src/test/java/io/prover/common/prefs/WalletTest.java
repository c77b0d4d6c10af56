/*
 * Walks the wallet from the main screen against the local backend server from MainScreen.signIn.
 * The balance pill opens the buy page, the balance switches to dollars, a store purchase is tried,
 * PF is sent with a checked address and a fee, and the settings page changes the geotag and
 * frame-rate options. Each step waits through await, MainScreen.waitFor or a one-second looper
 * idle before it asserts. activity holds whichever wallet screen openWallet built last, and the
 * helpers read their views from it. A separate test pins the Keccak-256 digest.
 */
package io.prover.common.prefs;

import static io.prover.common.v1.transport.api2.ProverTransportTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.billing.PurchaseStateLiveData.PurchaseState;
import io.prover.common.v1.digest.Keccak;
import io.prover.common.v1.prefs.BalanceHolderV1;
import io.prover.common.v1.prefs.buysend.BuyProofFragment;
import io.prover.common.v1.prefs.buysend.BuyProofPage;
import io.prover.common.v1.prefs.referals.ReferalsPage;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.utils.CurrencyUtil;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.settings.SwypeIdSettingsPage;
import io.prover.swypeid.settings.SwypeWalletAndPreferencesActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The wallet as the main screen opens it: balance, buy, send and settings against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwypeIdApplication.class, qualifiers = "w411dp-h1400dp")
public class WalletTest {
    /** 0x98, 20 bytes, then the first 4 bytes of their Keccak-256, in Base32 */
    private static final String ADDRESS = "TAFRMIJMG5BE2WDDNZ4YJD42UWYLXRWR3SI2Y4H4";
    /**
     * Started by MainScreen.signIn in setUp and stopped in tearDown, once for each test.
     */
    private BackendServer server;
    /**
     * The wallet screen openWallet built last; decor, leaveField and fragment read from it.
     */
    private WalletAndPreferencesActivity activity;

    @Before
    public void setUp() throws IOException {
        server = MainScreen.signIn();
    }

    /** The chosen currency is process-wide: the next test starts in Proof, as a fresh install does. */
    @After
    public void tearDown() {
        server.stop();
        CurrencyUtil.saveCurrency(RuntimeEnvironment.getApplication(), Currency.Proof);
        // The idle lets the main-thread work of saving the currency finish before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As SwypeWalletAndPreferencesActivity.start(context, page, "0") builds it. */
    public static Intent walletIntent(Context context, int page) {
        // Page indexes follow the pages array: 0 is buy, 1 referrals and 2 settings, the same
        // numbers openWallet checks below.
        return new Intent(context, WalletAndPreferencesActivity.class)
                .putExtra("page", page)
                .putExtra("pages", new IPreferencesPage[]{new BuyProofPage(), new ReferalsPage(new Intent()), new SwypeIdSettingsPage("0")})
                .putExtra("walletClass", BalanceHolderV1.class);
    }

    /** The wallet screen the main screen started, on its page. */
    private void openWallet(MainActivity main, int page) {
        // The click only asks the main screen to start the wallet; the shadow returns that intent,
        // which is then built into a real activity here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SwypeWalletAndPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SwypeWalletAndPreferencesActivity.class, intent).setup().get();
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    private void idle() {
        // Moves the looper clock forward one second, so delayed tasks run as well as queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fromTheMainScreenBalanceBuySendAndASettingTheMainScreenUses() {
        ActivityController<MainActivity> mainScreen = MainScreen.open();
        MainActivity main = mainScreen.get();
        // the balance pill opens the wallet on its buy page
        View pill = main.findViewById(R.id.balanceStatus);
        MainScreen.waitFor(() -> text(pill, R.id.balanceStatus).equals("10 PF"));
        pill.performClick();
        openWallet(main, 0);
        await(() -> text(decor(), R.id.balanceView).equals("10 PF"));
        activity.findViewById(R.id.balanceView).performClick();
        // Clicking the balance switches it from PF to dollars: 10 PF shows as $0.50, which is 5
        // cents per PF.
        assertEquals("$0.50", text(decor(), R.id.balanceView));

        // the store lists its products; the rows carry the server's amounts and discounts
        BillingController.INSTANCE.getSkuDetailsLiveData().set(Arrays.asList(
                new SkuDetails("prover_usd_1", "$1.00", "USD", 1_000_000),
                new SkuDetails("prover_usd_5", "$5.00", "USD", 5_000_000),
                new SkuDetails("prover_usd_10", "$10.00", "USD", 10_000_000)));
        View buyPage = fragment(BuyProofFragment.class).requireView();
        RecyclerView list = buyPage.findViewById(R.id.list);
        // Three products give five rows in all; the send row is at position 4.
        await(() -> list.getAdapter().getItemCount() == 5);
        idle();
        // Row 2 is the $5 product, prover_usd_5, whose purchase state is checked after the click.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Buy 50.00 PF", text(row, R.id.buyAmount));
        assertEquals("$6.67", text(row, R.id.buyOldPrice));
        // the store stand-in answers unpaid: nothing is bought, the balance stays
        row.performClick();
        idle();
        assertEquals(PurchaseState.None, BillingController.INSTANCE.getPurchaseState("prover_usd_5").getValue());
        // Refresh asks for the balance again; it still reads $0.50 and stays shown in dollars.
        activity.findViewById(R.id.refreshBalance).performClick();
        await(() -> text(decor(), R.id.balanceView).equals("$0.50"));

        // The send button opens the row's fields; after idling, the row is looked up again rather
        // than reused.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.sendPfButton).performClick();
        idle();
        View send = list.findViewHolderForAdapterPosition(4).itemView;
        EditText address = ((TextInputLayout) send.findViewById(R.id.addressInputLayout)).getEditText();
        EditText amount = ((TextInputLayout) send.findViewById(R.id.amountInputLayout)).getEditText();
        amount.setText("2");
        ((TextInputLayout) send.findViewById(R.id.messageInputLayout)).getEditText().setText("thanks");
        // the fee shows once the server's fee info is in and the amount is checked
        await(() -> {
            // Each poll leaves the amount field again, so a check made before the fee info arrived
            // is retried.
            leaveField(amount);
            return text(send, R.id.feeView).length() > 0;
        });

        // a changed character breaks the checksum
        address.setText(ADDRESS.substring(0, 39) + "5");
        leaveField(address);
        assertEquals("Address is not valid", String.valueOf(((TextInputLayout) send.findViewById(R.id.addressInputLayout)).getError()));
        assertFalse(send.findViewById(R.id.sendButton).isEnabled());

        address.setText(ADDRESS);
        leaveField(address);
        assertTrue(send.findViewById(R.id.sendButton).isEnabled());
        assertEquals("Send 2 PF", text(send, R.id.sendButton));
        assertEquals("Fee: 0.05 PF", text(send, R.id.feeView));
        send.findViewById(R.id.sendButton).performClick();
        // The amount sent is 2 plus the 0.05 fee, so 2.05 PF; that leaves 10 − 2.05 = 7.95 PF,
        // which at $0.05 per PF is $0.3975, shown as $0.40.
        await(() -> text(send, R.id.sentView).equals("2.05 PF sent"));
        await(() -> text(decor(), R.id.balanceView).equals("$0.40"));

        // the settings button opens the settings page: a geotag asks for the location; the frame
        // rate shows on the main screen when it is back
        main.findViewById(io.prover.swypeid.R.id.settingsBtn).performClick();
        // The settings button starts the wallet again, this time on page 2.
        openWallet(main, 2);
        View geotag = activity.findViewById(io.prover.swypeid.R.id.addGeotagSwitch);
        shadowOf(activity).clearNextStartedActivities(); // the main screen's own request
        geotag.performClick();
        // The first click starts no activity; only the second one asks for fine and coarse
        // location in a single permission request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        geotag.performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        activity.findViewById(io.prover.swypeid.R.id.showFpsSwitch).performClick();
        View fps = main.findViewById(io.prover.swypeid.R.id.fpsCounter);
        // The counter stays hidden right after the switch and shows only once the main screen has
        // been paused and resumed.
        assertEquals(View.GONE, fps.getVisibility());
        mainScreen.pause().resume();
        MainScreen.waitFor(() -> fps.getVisibility() == View.VISIBLE);
    }

    /** Moves the focus on, which checks the field left. */
    private void leaveField(EditText field) {
        // The field takes the focus first, so moving the focus away is a real loss of focus for
        // that field.
        field.requestFocus();
        View refresh = activity.findViewById(R.id.refreshBalance);
        // refreshBalance must be focusable in touch mode, or requestFocus would not move the focus
        // to it.
        refresh.setFocusableInTouchMode(true);
        refresh.requestFocus();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F fragment(Class<F> type) {
        // Returns the first fragment of the given type that the activity's fragment manager holds,
        // and fails the test if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (F) fragment;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void keccak256IsTheOriginalNotSha3() {
        StringBuilder hex = new StringBuilder();
        // The digest of zero bytes is written as two lowercase hex digits per byte and compared
        // whole; Keccak-256 and SHA3-256 differ only in padding, so the fixed value tells them
        // apart.
        for (byte b : new Keccak.Digest256().digest(new byte[0])) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470", hex.toString());
    }
}
