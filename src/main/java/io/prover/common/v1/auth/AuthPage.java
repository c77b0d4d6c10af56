package io.prover.common.v1.auth;

import androidx.annotation.DrawableRes;

import java.io.Serializable;

/**
 * The page AuthActivity opens on (extra "page") and the app's icon shown above it.
 */
public class AuthPage implements Serializable {
    public final AuthPageType type;
    @DrawableRes
    public final int icon;

    public AuthPage(AuthPageType type, @DrawableRes int icon) {
        this.type = type;
        this.icon = icon;
    }
}
