/*
 * Receives a request's successful result, typed as T.
 */
package io.prover.common.transport.base;

public interface INetworkRequestBasicListener<T> {
    void onNetworkRequestDone(NetworkRequest request, T data);
}
