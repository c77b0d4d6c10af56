/*
 * Base for one server call: subclasses build the OkHttp request and turn the reply into data.
 * execute posts start to each listener and then enqueues the call. OkHttp calls onFailure or
 * onResponse on its own threads, and each outcome is reposted to the main handler once per
 * listener. The listener list is copy-on-write, so listeners may be added while events are being
 * posted.
 */
package io.prover.common.transport.base;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One call to the server on OkHttp's threads. The reply is read there; start, done, error and
 * cancel reach the listeners on the main thread, in that order.
 */
public abstract class NetworkRequest<T> implements Callback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final OkHttpClient httpClient;
    private final List<INetworkRequestListener<? super T>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because cancel may run on another thread than execute.
     */
    private volatile Call call;

    protected NetworkRequest(OkHttpClient httpClient, INetworkRequestListener<? super T> listener) {
        this.httpClient = httpClient;
        listeners.add(listener);
    }

    public void addListener(INetworkRequestListener<? super T> listener) {
        listeners.add(listener);
    }

    protected abstract Request buildRequest(HttpUrl baseUrl);

    /**
     * Turns the reply into the data, or throws the error it stands for.
     */
    protected abstract T handleReply(String body, int code) throws Exception;

    public void execute(HttpUrl baseUrl) {
        for (INetworkRequestListener<? super T> listener : listeners) {
            // Posted before enqueue, so start is queued on the main thread ahead of any outcome,
            // which is posted there too.
            handler.post(() -> listener.onNetworkRequestStart(this));
        }
        call = httpClient.newCall(buildRequest(baseUrl));
        call.enqueue(this);
    }

    public void cancel() {
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A cancelled call also ends in onFailure; isCanceled tells it apart from a real network
        // error.
        if (call.isCanceled()) {
            for (INetworkRequestListener<? super T> listener : listeners) {
                handler.post(() -> listener.onNetworkRequestCancel(this));
            }
        } else {
            postError(e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        final T data;
        try (ResponseBody body = response.body()) {
            // A missing body counts as empty text; any exception from handleReply becomes the
            // error event instead of done.
            data = handleReply(body == null ? "" : body.string(), response.code());
        } catch (Exception e) {
            postError(e);
            return;
        }
        for (INetworkRequestListener<? super T> listener : listeners) {
            handler.post(() -> listener.onNetworkRequestDone(this, data));
        }
    }

    private void postError(Exception e) {
        for (INetworkRequestListener<? super T> listener : listeners) {
            handler.post(() -> listener.onNetworkRequestError(this, e));
        }
    }
}
