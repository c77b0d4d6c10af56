/*
 * Reports a completed billing purchase to the server with a PUT carrying its token, product id,
 * platform and app package name. The reply body of a successful call is not read: parse always
 * wraps the original purchase in a result that is successful and not pending. A 503 with a JSON
 * body becomes a dedicated verification-service exception, and other failures go to the base
 * class.
 */
package io.prover.common.v1.transport.api2.payments.request;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.CallToGooglePurchaseVerificationServiceFailedException;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServerOfInAppPurchaseRequest2 extends ProverApi2Request<IServerInAppPurchaseResponce> {

    private final Purchase purchase;

    /**
     * Parameter values are taken from the purchase once, at construction.
     */
    public NotifyServerOfInAppPurchaseRequest2(OkHttpClient httpClient, Session session, Purchase purchase, INetworkRequestListener<IServerInAppPurchaseResponce> networkRequestListener) {
        super(httpClient, session, RequestType.Put, "/payments/Payments/Purchase", networkRequestListener);
        this.purchase = purchase;
        addParameter("token", purchase.getPurchaseToken());
        addParameter("platform", "android");
        addParameter("productId", purchase.getSku());
        addParameter("packageName", ProverApplication.getAppPackageName());
    }

    @Override
    protected IServerInAppPurchaseResponce parse(String responce, int code) throws IOException, JSONException {
        // Body and code are ignored; reaching parse counts as the server accepting the purchase.
        return new ServerInAppPurchaseResponce2(getPurchase());
    }

    @Override
    protected Exception parseException(String responceString, int code) {
        // Only a 503 whose body parses as JSON maps to
        // CallToGooglePurchaseVerificationServiceFailedException. A 503 with a non-JSON body falls
        // through to the default handling.
        if (code == 503) {
            try {
                final JSONObject responce = new JSONObject(responceString);

                return new CallToGooglePurchaseVerificationServiceFailedException(responce, code);
            } catch (Exception e) {
            }
        }
        return super.parseException(responceString, code);
    }

    public Purchase getPurchase() {
        return purchase;
    }

    private static class ServerInAppPurchaseResponce2 implements IServerInAppPurchaseResponce {
        private final Purchase purchase;

        public ServerInAppPurchaseResponce2(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public Purchase purchase() {
            return purchase;
        }

        @Override
        public boolean pending() {
            return false;
        }

        @Override
        public boolean success() {
            return true;
        }
    }
}
