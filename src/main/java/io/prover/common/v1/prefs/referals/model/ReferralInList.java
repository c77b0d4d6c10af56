package io.prover.common.v1.prefs.referals.model;

import androidx.annotation.NonNull;

import io.prover.common.v1.transport.model.IReferralUser;

import java.util.List;

/**
 * A user in the referral tree as a list row: level 0 is the signed-in user, level 1 the users
 * they invited, and so on.
 */
public class ReferralInList {
    public final int level;
    @NonNull
    public final IReferralUser user;
    /**
     * The user's referrals are shown under the row.
     */
    public boolean expanded;
    /**
     * The user's direct referrals; null until loaded.
     */
    List<ReferralInList> children;

    ReferralInList(int level, @NonNull IReferralUser user) {
        this.level = level;
        this.user = user;
    }

    /**
     * Whether every user below this one who has referrals is expanded, down to the leaves.
     */
    public boolean areAllChildrenExpanded() {
        if (user.getDirectReferralsCount() == 0) {
            return true;
        }
        if (!expanded || children == null) {
            return false;
        }
        for (ReferralInList child : children) {
            if (!child.areAllChildrenExpanded()) {
                return false;
            }
        }
        return true;
    }
}
