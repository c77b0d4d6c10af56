/*
 * Fills one container with either the app's help view or a sign-in form, depending on the "page"
 * extra; only a Help page skips the form. Signing in trims the login, refuses an empty one, and
 * calls the shared transport. Success opens the preferences' main activity if one is named, then
 * finishes. Failure re-enables the button and shows the error text. The form's views are looked up
 * only on the sign-in branch, so signIn and setBusy depend on that branch having run.
 */
package io.prover.common.v1.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;

/**
 * Sign-in and help. Extras: "authPrefs" (AuthActivityPreferences) and, optionally, "page"
 * (AuthPage; without it the sign-in page opens). After signing in the preferences' main activity
 * opens, or, when they name none, the screen that asked for the sign-in comes back.
 */
public class AuthActivity extends AppCompatActivity {
    public static final String EXTRA_PREFS = "authPrefs";
    public static final String EXTRA_PAGE = "page";

    private AuthActivityPreferences prefs;
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextView errorView;
    private View signInButton;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // The "authPrefs" extra is required: prefs is used without a null check on the Help page
        // and after signing in.
        prefs = (AuthActivityPreferences) getIntent().getSerializableExtra(EXTRA_PREFS);
        AuthPage page = (AuthPage) getIntent().getSerializableExtra(EXTRA_PAGE);

        ImageView icon = findViewById(R.id.authIcon);
        // With no page extra there is no icon to show, so the icon view is hidden.
        if (page != null) {
            icon.setImageResource(page.icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        ViewGroup container = findViewById(R.id.authPageContainer);
        // Both a Login page and a missing page fall through to the sign-in form.
        if (page != null && page.type == AuthPageType.Help) {
            setTitle(R.string.auth_help);
            // createView returns a view that is not yet attached, so it is added here.
            container.addView(prefs.helperPage.createView(container));
        } else {
            setTitle(R.string.auth_sign_in);
            getLayoutInflater().inflate(R.layout.auth_login, container);
            loginLayout = findViewById(R.id.loginLayout);
            passwordLayout = findViewById(R.id.passwordLayout);
            errorView = findViewById(R.id.authError);
            signInButton = findViewById(R.id.signInButton);
            progress = findViewById(R.id.signInProgress);
            signInButton.setOnClickListener(v -> signIn());
        }
    }

    private void signIn() {
        // Only the login is trimmed; the password is sent exactly as typed, spaces included.
        String login = loginLayout.getEditText().getText().toString().trim();
        String password = passwordLayout.getEditText().getText().toString();
        // Hides the message from an earlier failed attempt before trying again.
        errorView.setVisibility(View.GONE);
        if (login.isEmpty()) {
            loginLayout.setError(getString(R.string.auth_login_required));
            return;
        }
        // Clears the field error left by an earlier attempt with an empty login.
        loginLayout.setError(null);
        // Disables the button, so a second tap cannot start another request while one is running.
        setBusy(true);
        ProverTransport.getInstance(this).signIn(login, password, new INetworkRequestListener.Builder<Session>()
                .done((request, session) -> onSignedIn())
                .error((request, e) -> {
                    setBusy(false);
                    errorView.setText(ErrorHelper.getErrorMessage(e, this));
                    errorView.setVisibility(View.VISIBLE);
                })
                .build());
    }

    private void onSignedIn() {
        if (prefs.mainActivity != null) {
            startActivity(new Intent(this, prefs.mainActivity));
        }
        // When no main activity is named, finishing returns to the screen that launched this one.
        finish();
    }

    private void setBusy(boolean busy) {
        signInButton.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
}
