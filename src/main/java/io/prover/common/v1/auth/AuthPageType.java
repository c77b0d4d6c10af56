package io.prover.common.v1.auth;

/**
 * The pages AuthActivity shows.
 */
public enum AuthPageType {
    Login,
    Help
}
