/*
 * A referral user's code, masked email and direct and total referral counts.
 */
package io.prover.common.v1.transport.model;

public interface IReferralUser {
    String getCode();

    String getEmailMasked();

    int getDirectReferralsCount();

    int getTotalReferralsCount();
}
