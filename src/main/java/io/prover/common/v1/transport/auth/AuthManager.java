package io.prover.common.v1.transport.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import io.prover.common.transport.base.Session;

/**
 * Keeps the signed-in user's login and session token across starts, in the private preferences
 * "auth". ProverTransport stores them at sign-in and reads the session back when it is created.
 */
public class AuthManager {
    private static final String PREFS = "auth";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_TOKEN = "token";

    private static AuthManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AuthManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AuthManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AuthManager(app);
        }
        return instance;
    }

    @Nullable
    public String getStoredLogin() {
        return prefs.getString(KEY_LOGIN, null);
    }

    @Nullable
    public Session getStoredSession() {
        String token = prefs.getString(KEY_TOKEN, null);
        return token == null ? null : new Session(token);
    }

    public void storeSession(String login, Session session) {
        prefs.edit().putString(KEY_LOGIN, login).putString(KEY_TOKEN, session.getToken()).apply();
    }
}
