/*
 * Holds the log tag used by this library's Log calls.
 */
package io.prover.cameralib;

public interface Const {
    String TAG = "VideoRecorderLib";
}
