/*
 * Requests the Android product list with the session and converts each element of the reply's data
 * array into a ProverInAppSkuInfo.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.ProverInAppSkuInfo;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInappListRequest extends ProverApi2Request<List<IProverInAppSkuInfo>> {
    public GetInappListRequest(OkHttpClient httpClient, Session session, INetworkRequestListener<List<IProverInAppSkuInfo>> networkRequestListener) {
        // The platform filter travels in the query string of the fixed path.
        super(httpClient, session, RequestType.Get, "/payments/Payments/Products?Platform=android", networkRequestListener);
    }

    @Override
    protected List<IProverInAppSkuInfo> parse(String responcse, int code) throws IOException, JSONException {
        final JSONArray array = new JSONObject(responcse).getJSONArray("data");
        final List<IProverInAppSkuInfo> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(new ProverInAppSkuInfo(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(result);
    }
}
