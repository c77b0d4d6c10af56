package io.prover.common.prefs;

import android.content.res.Resources;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * A page of WalletAndPreferencesActivity. Pages travel in the starting Intent, so they are
 * Parcelable.
 */
public interface IPreferencesPage extends Parcelable {

    Fragment makeFragment();

    String getPageTitle(Resources resources);
}
