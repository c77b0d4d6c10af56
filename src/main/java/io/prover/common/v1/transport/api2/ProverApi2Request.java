/*
 * Base for typed calls to the server API. A subclass sets the path and request type in the
 * constructor, adds parameters, and implements parse for the reply body. buildRequest turns these
 * into an OkHttp request against a given base URL. handleReply returns parse's value for a 2xx
 * status and throws for any other status.
 */
package io.prover.common.v1.transport.api2;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.api2.exception.ServerErrorException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the server's API. Parameters go in the query of a Get and in a form body
 * otherwise; a session goes in the Authorization header. A 2xx reply is parsed, any other one
 * becomes the exception parseException makes of it.
 */
public abstract class ProverApi2Request<T> extends NetworkRequest<T> {

    private final Session session;
    private final RequestType requestType;
    private final String path;
    /**
     * A LinkedHashMap keeps parameters in the order they were added, so the query or form lists
     * them in that order; adding a name again replaces its value in place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ProverApi2Request(OkHttpClient httpClient, RequestType requestType, String path, INetworkRequestListener<? super T> listener) {
        this(httpClient, null, requestType, path, listener);
    }

    public ProverApi2Request(OkHttpClient httpClient, Session session, RequestType requestType, String path, INetworkRequestListener<? super T> listener) {
        super(httpClient, listener);
        this.session = session;
        this.requestType = requestType;
        this.path = path;
    }

    public Session getSession() {
        return session;
    }

    /**
     * A null value is left out.
     */
    protected void addParameter(String name, String value) {
        // Optional values can be passed straight in: a null leaves any earlier value for that name
        // unchanged.
        if (value != null) {
            parameters.put(name, value);
        }
    }

    /**
     * Called only for a 2xx status; any exception it throws propagates out of handleReply.
     */
    protected abstract T parse(String body, int code) throws IOException, JSONException;

    /**
     * Error replies carry {"error": name, "message": text}; the name PurchaseTokenInvalid has an
     * exception of its own.
     */
    protected Exception parseException(String body, int code) {
        String error = null;
        String message = null;
        // A body that is not JSON, or lacks these keys, leaves error and message null; that
        // produces a ServerErrorException carrying only the status code.
        try {
            JSONObject json = new JSONObject(body);
            error = json.optString("error", null);
            message = json.optString("message", null);
        } catch (JSONException e) {
        }
        if ("PurchaseTokenInvalid".equals(error)) {
            return new PurchaseTokenInvalidException(message);
        }
        return new ServerErrorException(code, message);
    }

    @Override
    protected Request buildRequest(HttpUrl baseUrl) {
        String base = baseUrl.toString();
        // Trailing slashes are cut from the base before the path is appended, so a base ending in
        // "/" and a path starting with "/" join with a single slash.
        HttpUrl url = HttpUrl.get(base.replaceAll("/+$", "") + path);
        Request.Builder builder = new Request.Builder();
        if (session != null) {
            builder.header("Authorization", "Bearer " + session.getToken());
        }
        if (requestType == RequestType.Get) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            form.add(parameter.getKey(), parameter.getValue());
        }
        // Put sends PUT, and every other non-Get type sends POST; both carry the parameters as a
        // form body, which is empty when none were added.
        return builder.url(url).method(requestType == RequestType.Put ? "PUT" : "POST", form.build()).build();
    }

    @Override
    protected T handleReply(String body, int code) throws Exception {
        if (code < 200 || code >= 300) {
            throw parseException(body, code);
        }
        return parse(body, code);
    }
}
