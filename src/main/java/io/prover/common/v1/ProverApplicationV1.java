package io.prover.common.v1;

import io.prover.common.ProverApplication;

/**
 * The application of apps built on the v1 shared library (sign-in through
 * io.prover.common.v1.auth, the v1 transport); the apps' application classes extend it.
 */
public class ProverApplicationV1 extends ProverApplication {
}
