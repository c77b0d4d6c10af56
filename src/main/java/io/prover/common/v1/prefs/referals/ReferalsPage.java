/*
 * Describes the referrals page to the preferences screen and passes the sign-in intent on to each
 * fragment it makes. That intent is the page's only field and its whole parcel state, so a
 * recreated page opens the same sign-in screen.
 */
package io.prover.common.v1.prefs.referals;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.v1.R;

/**
 * The wallet's referrals page: the user's invite code, who invited them and the users they
 * invited. loginIntent opens the sign-in screen when nobody is signed in.
 */
public class ReferalsPage implements IPreferencesPage {
    private final Intent loginIntent;

    public ReferalsPage(@NonNull Intent loginIntent) {
        this.loginIntent = loginIntent;
    }

    @Override
    public Fragment makeFragment() {
        return ReferalsFragment.newInstance(loginIntent);
    }

    @Override
    public String getPageTitle(Resources resources) {
        return resources.getString(R.string.referrals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only value written; createFromParcel reads it back with readParcelable, so
        // any field added here must be read there in the same order.
        dest.writeParcelable(loginIntent, flags);
    }

    public static final Parcelable.Creator<ReferalsPage> CREATOR = new Parcelable.Creator<ReferalsPage>() {
        @Override
        public ReferalsPage createFromParcel(Parcel source) {
            // Intent's class loader lets the parcel rebuild the intent that writeToParcel wrote.
            return new ReferalsPage(source.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public ReferalsPage[] newArray(int size) {
            return new ReferalsPage[size];
        }
    };
}
