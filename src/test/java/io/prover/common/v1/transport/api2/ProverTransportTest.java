package io.prover.common.v1.transport.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.host.server.BackendServer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ProverTransport against the local server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProverApplication.class)
public class ProverTransportTest {
    private BackendServer server;
    private Context context;
    private ProverTransport transport;

    @Before
    public void setUp() throws IOException {
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
        transport = ProverTransport.getInstance(context);
        Reply<Session> session = new Reply<>();
        transport.signIn("ann@example.com", "secret", session.listener());
        // Checks that the session passed to the listener is the one the transport now holds for
        // later calls.
        assertEquals(session.await().data, transport.getSession());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void balanceWithdrawAndRefusal() {
        List<IBalance> balances = new ArrayList<>();
        // observeForever needs no lifecycle owner; nulls are skipped so each list entry is one
        // delivered balance.
        transport.balance.observeForever(b -> { if (b != null) balances.add(b); });
        transport.balance.update(true);
        await(() -> balances.size() == 1);
        // 10,000,000 units print as "10 PF", so one PF is 1,000,000 units. The same balance prints
        // as $0.50 in USD.
        assertEquals("10 PF", balances.get(0).getAmountString(null));
        assertEquals("$0.50", balances.get(0).getAmountString(Currency.USD));

        Reply<IWithdrawTokensReply> sent = new Reply<>();
        transport.doMoneyTransfer("TBOB", "thanks", BigInteger.valueOf(2_500_000), sent.listener());
        IWithdrawTokensReply reply = sent.await().data;
        assertEquals(BigInteger.valueOf(10_000_000), reply.getBalanceBefore());
        // 10,000,000 minus 7,450,000 is 2,550,000, which is 50,000 units more than the 2,500,000
        // sent.
        assertEquals(BigInteger.valueOf(7_450_000), reply.getBalanceAfter());

        transport.balance.update(true);
        await(() -> balances.size() == 2);
        assertEquals("7.45 PF", balances.get(1).getAmountString(null));

        Reply<IWithdrawTokensReply> refused = new Reply<>();
        // Sending the entire remaining 7,450,000 is refused by the server, and ErrorHelper turns
        // that error into the message shown to the user.
        transport.doMoneyTransfer("TBOB", "all", BigInteger.valueOf(7_450_000), refused.listener());
        assertEquals("Not enough funds", ErrorHelper.getErrorMessage(refused.await().error, context));
    }

    @Test
    public void refusedPurchaseAndLostServerHaveTheirMessages() {
        Reply<IServerInAppPurchaseResponce> purchase = new Reply<>();
        // The local server does not confirm this purchase token; the error must arrive as
        // PurchaseTokenInvalidException, which has its own message.
        transport.notifyServerOfInAppPurchase(new Purchase("proof_10", "token"), purchase.listener());
        Exception e = purchase.await().error;
        assertTrue(e instanceof PurchaseTokenInvalidException);
        assertEquals("The store did not confirm this purchase", ErrorHelper.getErrorMessage(e, context));

        // Stopping the server mid-test makes the next request fail at connection level. tearDown
        // still calls stop afterwards.
        server.stop();
        Reply<IWithdrawTokensFeeInfo> fee = new Reply<>();
        transport.getTransferFee(fee.listener());
        assertEquals("No connection to the server", ErrorHelper.getErrorMessage(fee.await().error, context));
    }

    /**
     * Polls until done is true or 10 seconds of wall-clock time pass. The deadline uses
     * System.currentTimeMillis, so Robolectric's simulated clock does not affect it. Each pass
     * runs the queued main-looper tasks, where listeners are delivered, then sleeps 5 ms so
     * background network threads can make progress. An interrupt fails the test as an
     * AssertionError.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Collects one request's outcome: exactly one of data or error is expected to be set by the
     * listener it builds.
     */
    public static class Reply<T> {
        public T data;
        public Exception error;

        public INetworkRequestListener<T> listener() {
            return new INetworkRequestListener.Builder<T>()
                    .done((request, data) -> this.data = data)
                    .error((request, e) -> error = e)
                    .build();
        }

        /**
         * Finishes when either field is non-null, so a successful reply whose data is null is
         * never seen as done and times out.
         */
        public Reply<T> await() {
            ProverTransportTest.await(() -> data != null || error != null);
            return this;
        }
    }
}
