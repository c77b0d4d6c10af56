package io.prover.common.v1.auth;

import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * The app's help content, shown by AuthActivity on its Help page. Travels in an Intent inside
 * AuthActivityPreferences.
 */
public interface IHelperPage extends Serializable {
    /**
     * @return the help view, not yet added to parent
     */
    View createView(ViewGroup parent);
}
