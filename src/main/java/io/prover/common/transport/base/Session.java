package io.prover.common.transport.base;

/**
 * A signed-in user's session: the auth token the server issued, sent with each request that needs
 * it.
 */
public class Session {
    private final String token;

    public Session(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Session && token.equals(((Session) o).token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }
}
