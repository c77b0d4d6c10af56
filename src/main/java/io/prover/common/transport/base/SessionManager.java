package io.prover.common.transport.base;

import io.prover.common.ProverApplication;
import io.prover.common.v1.transport.api2.ProverTransport;

/**
 * Tells whether the user is signed in: the transport holds a session (signed in now, or stored by
 * AuthManager at an earlier sign-in).
 */
public class SessionManager {
    public static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public boolean isSessionValid() {
        return ProverTransport.getInstance(ProverApplication.getApp()).getSession() != null;
    }
}
