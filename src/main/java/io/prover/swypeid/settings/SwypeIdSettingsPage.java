/*
 * A settings page that carries only the selected camera id. It implements Parcelable so it can
 * travel inside an Intent extra and rebuild its fragment after unparcelling. writeToParcel and the
 * private Parcel constructor must read and write fields in the same order. makeFragment hands this
 * page to SwypeIdSettingsFragment.
 */
package io.prover.swypeid.settings;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.swypeid.R;

public class SwypeIdSettingsPage implements IPreferencesPage {

    public final String selectedCameraId;

    public SwypeIdSettingsPage(String selectedCameraId) {
        this.selectedCameraId = selectedCameraId;
    }

    public Fragment makeFragment() {
        return SwypeIdSettingsFragment.instantiate(this);
    }

    public String getPageTitle(Resources resources) {
        return resources.getString(R.string.settings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written, so the constructor below reads exactly one string back.
        dest.writeString(selectedCameraId);
    }

    private SwypeIdSettingsPage(Parcel source) {
        this.selectedCameraId = source.readString();
    }

    public final static Parcelable.Creator<SwypeIdSettingsPage> CREATOR =
            new Parcelable.Creator<SwypeIdSettingsPage>() {
                @Override
                public SwypeIdSettingsPage createFromParcel(Parcel source) {
                    return new SwypeIdSettingsPage(source);
                }

                @Override
                public SwypeIdSettingsPage[] newArray(int size) {
                    // Clamping at zero avoids a NegativeArraySizeException if a negative size is
                    // passed.
                    return new SwypeIdSettingsPage[Math.max(size, 0)];
                }
            };
}
