/*
 * Streams a file to the server for a verification session. It replaces the base request's body
 * with one that reads the file through IOpenable in 64 KiB chunks. After each chunk is written,
 * the running count is posted to the main looper, so the progress listener runs on the UI thread;
 * any reply that reaches parse maps to true.
 */
package io.prover.common.v1.transport.api2.verification.request;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Sends the file of a verification session as the raw body of a PUT; the progress listener hears
 * of every chunk sent, on the main thread.
 */
public class UploadVerificationFileRequest extends ProverApi2Request<Boolean> {

    public interface UploadProgressListener {
        void onUploadProgress(IOpenable file, long sent, long size);
    }

    /**
     * Bound to the main looper at construction, whatever thread builds the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IOpenable file;
    private final UploadProgressListener progressListener;

    public UploadVerificationFileRequest(OkHttpClient httpClient, String verificationId, IOpenable file, UploadProgressListener progressListener, INetworkRequestListener<Boolean> listener) {
        super(httpClient, RequestType.Get, "/verification/Verification/File", listener);
        this.file = file;
        this.progressListener = progressListener;
        addParameter("verificationId", verificationId);
    }

    @Override
    protected Request buildRequest(HttpUrl baseUrl) {
        // The id goes in the query as for a Get; the body is the file.
        return super.buildRequest(baseUrl).newBuilder().put(new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                // The declared length goes out as the Content-Length header; it must equal the
                // bytes writeTo writes, so the file must not change in between.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Example: a 150 KiB file read in full buffers gives chunks of 64, 64 and 22 KiB,
                // reported as 65536, 131072 and 153600 of 153600.
                long size = file.length();
                long sent = 0;
                byte[] buffer = new byte[64 * 1024];
                // A new stream is opened on each call, so a repeated write sends the file from its
                // start; try-with-resources closes it even when writing fails.
                try (InputStream in = file.open()) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        // sent keeps changing, so the posted lambda captures a final copy of the
                        // count at this chunk.
                        final long sentNow = sent;
                        handler.post(() -> progressListener.onUploadProgress(file, sentNow, size));
                    }
                }
            }
        }).build();
    }

    @Override
    protected Boolean parse(String body, int code) {
        // The body is not read; reaching parse is itself the success.
        return true;
    }
}
