/*
 * Checks that the in-app purchase notification request turns a 503 reply into one of two
 * user-facing messages, depending on the reply body. A JSON body with a message gives a "will be
 * sent again" text. A non-JSON body gives a generic server failure that names the status code. The
 * request below is only built so that its parseException can be called, and ErrorHelper maps the
 * returned exception to text using the application context.
 */
package io.prover.common.v1.transport.api2.payments.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A 503 with JSON means the store's verification is down; any other 503 is a plain server failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProverApplication.class)
public class PurchaseErrorRepliesTest {
    @Test
    public void verificationOutageIsToldApartFromOtherFailures() {
        Context context = RuntimeEnvironment.getApplication();
        // Only parseException is called on this request, so the client, session, purchase and
        // empty listener just satisfy the constructor.
        NotifyServerOfInAppPurchaseRequest2 request = new NotifyServerOfInAppPurchaseRequest2(new OkHttpClient(),
                new Session("t"), new Purchase("proof_10", "token"),
                new INetworkRequestListener.Builder<IServerInAppPurchaseResponce>().build());

        assertEquals("The purchase could not be checked now; it will be sent again",
                ErrorHelper.getErrorMessage(request.parseException("{\"message\":\"store down\"}", 503), context));
        // Same 503 status, but with an HTML body, so the message falls back to the generic failure
        // that carries the code.
        assertEquals("The server failed (503)",
                ErrorHelper.getErrorMessage(request.parseException("<html>Unavailable</html>", 503), context));
    }
}
