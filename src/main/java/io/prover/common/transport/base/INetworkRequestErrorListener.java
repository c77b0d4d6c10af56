/*
 * Receives a failed request together with the exception that ended it.
 */
package io.prover.common.transport.base;

public interface INetworkRequestErrorListener {
    void onNetworkRequestError(NetworkRequest request, Exception e);
}
