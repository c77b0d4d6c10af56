package io.prover.common.v1.transport.api2.referral.response;

import io.prover.common.v1.transport.model.IReferralUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the referral program: the invite code, the masked e-mail and the counts of direct and
 * all (direct and indirect) referrals; with the direct referrals when they were asked for.
 */
public class ReferralUser implements IReferralUser {
    private final String code;
    private final String emailMasked;
    private final int directReferralsCount;
    private final int totalReferralsCount;
    private final List<ReferralUser> referrals;

    public ReferralUser(JSONObject json) throws JSONException {
        code = json.getString("code");
        emailMasked = json.getString("emailMasked");
        directReferralsCount = json.getInt("directReferralsCount");
        totalReferralsCount = json.getInt("totalReferralsCount");
        JSONArray array = json.optJSONArray("referrals");
        if (array == null) {
            referrals = null;
        } else {
            List<ReferralUser> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new ReferralUser(array.getJSONObject(i)));
            }
            referrals = Collections.unmodifiableList(list);
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getEmailMasked() {
        return emailMasked;
    }

    @Override
    public int getDirectReferralsCount() {
        return directReferralsCount;
    }

    @Override
    public int getTotalReferralsCount() {
        return totalReferralsCount;
    }

    /**
     * The direct referrals, or null when they were not asked for.
     */
    public List<ReferralUser> getReferrals() {
        return referrals;
    }
}
