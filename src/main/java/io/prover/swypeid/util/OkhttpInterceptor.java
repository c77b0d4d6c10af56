/*
 * Holds an OkHttp event listener that writes to Android's debug log for each request URL. It logs
 * when a request body finishes sending, with its byte count, and when a response body starts
 * arriving. Each callback calls the base implementation before logging.
 */
package io.prover.swypeid.util;

import android.util.Log;

import java.util.Locale;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;

public class OkhttpInterceptor {

    public void init() {
    }

    private final EventListener eventListener = new EventListener() {
        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            super.requestBodyEnd(call, byteCount);
            HttpUrl url = call.request().url();
            Log.d("io.prover.NetRequest", String.format(Locale.US, "requestBodyEnd: %s, length: %d", url, byteCount));
        }

        @Override
        public void responseBodyStart(Call call) {
            super.responseBodyStart(call);
            HttpUrl url = call.request().url();
            Log.d("io.prover.NetRequest", "responseBodyStart: " + url);
        }
    };
}
