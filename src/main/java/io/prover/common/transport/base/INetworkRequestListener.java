/*
 * Joins the success and error callbacks with start and cancel events into one listener. Its
 * Builder suits callers that handle only some of these events: it collects optional handlers,
 * often lambdas. build() wraps the handlers that were set into an anonymous listener, whose
 * remaining methods do nothing.
 */
package io.prover.common.transport.base;

/**
 * Every event of a request; NetworkRequest calls them on the main thread.
 */
public interface INetworkRequestListener<T> extends INetworkRequestBasicListener<T>, INetworkRequestErrorListener {

    void onNetworkRequestStart(NetworkRequest request);

    void onNetworkRequestCancel(NetworkRequest request);

    /**
     * Shape of the start and cancel handlers, which receive only the request.
     */
    interface RequestEventListener {
        void onEvent(NetworkRequest request);
    }

    /**
     * Builds a listener from the handlers given; an unset handler does nothing.
     */
    class Builder<T> {
        private INetworkRequestBasicListener<T> done;
        private INetworkRequestErrorListener error;
        private RequestEventListener start;
        private RequestEventListener cancel;

        /**
         * Each setter returns the builder for chaining; setting the same handler twice keeps the
         * last one.
         */
        public Builder<T> done(INetworkRequestBasicListener<T> done) {
            this.done = done;
            return this;
        }

        public Builder<T> error(INetworkRequestErrorListener error) {
            this.error = error;
            return this;
        }

        public Builder<T> start(RequestEventListener start) {
            this.start = start;
            return this;
        }

        public Builder<T> cancel(RequestEventListener cancel) {
            this.cancel = cancel;
            return this;
        }

        public INetworkRequestListener<T> build() {
            // Copied into locals so that setting a handler on the builder after build() leaves
            // listeners already built unchanged; one builder can build several listeners.
            final INetworkRequestBasicListener<T> done = this.done;
            final INetworkRequestErrorListener error = this.error;
            final RequestEventListener start = this.start;
            final RequestEventListener cancel = this.cancel;
            return new INetworkRequestListener<T>() {
                @Override
                public void onNetworkRequestStart(NetworkRequest request) {
                    // Checked on each event: an unset handler makes that event a no-op, e.g.
                    // RootModel's listener sets only error.
                    if (start != null) start.onEvent(request);
                }

                @Override
                public void onNetworkRequestDone(NetworkRequest request, T data) {
                    if (done != null) done.onNetworkRequestDone(request, data);
                }

                @Override
                public void onNetworkRequestError(NetworkRequest request, Exception e) {
                    if (error != null) error.onNetworkRequestError(request, e);
                }

                @Override
                public void onNetworkRequestCancel(NetworkRequest request) {
                    if (cancel != null) cancel.onEvent(request);
                }
            };
        }
    }
}
