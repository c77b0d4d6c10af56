/*
 * Describes the buy page to the preferences screen: it makes a fresh BuyProofFragment and takes
 * the page title from resources. The page holds no state, so it writes nothing to a parcel, and
 * its creator rebuilds it with the no-argument constructor.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.v1.R;

/**
 * The wallet's buy page: the store's products, and sending PF to an address.
 */
public class BuyProofPage implements IPreferencesPage {

    public BuyProofPage() {
    }

    @Override
    public Fragment makeFragment() {
        return new BuyProofFragment();
    }

    @Override
    public String getPageTitle(Resources resources) {
        return resources.getString(R.string.buy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, and createFromParcel reads nothing back, so the two stay in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BuyProofPage> CREATOR = new Parcelable.Creator<BuyProofPage>() {
        @Override
        public BuyProofPage createFromParcel(Parcel source) {
            return new BuyProofPage();
        }

        @Override
        public BuyProofPage[] newArray(int size) {
            return new BuyProofPage[size];
        }
    };
}
