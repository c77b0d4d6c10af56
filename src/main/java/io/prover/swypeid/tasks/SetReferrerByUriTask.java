/*
 * Reads the "invite" query parameter from a URI and sends it to the server as a referrer. A value
 * matching the platform email pattern goes as an email and a value of exactly six characters goes
 * as a code; any other value only gets an alert. Success and failure return through one listener
 * into dialogs built on the activity passed in.
 */
package io.prover.swypeid.tasks;

import android.net.Uri;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.swypeid.R;

public class SetReferrerByUriTask {
    public static final String HOST = "app.example";
    private final Uri uri;
    private final AppCompatActivity activity;
    /**
     * Built once per task and bound to this instance's handlers, so every transport result for
     * this task ends in one of its dialogs.
     */
    private final INetworkRequestListener<String> setReferrerNetworkListener = new INetworkRequestListener.Builder<String>()
            .done(this::onNetworkRequestDone)
            .error(this::onNetworkRequestError)
            .build();

    public SetReferrerByUriTask(Uri uri, AppCompatActivity activity) {
        this.uri = uri;
        this.activity = activity;
    }

    public void run() {
        String referrer = uri.getQueryParameter("invite");
        // A URI without an invite parameter is ignored silently, with no request and no dialog.
        if (referrer == null) { return; }

        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(referrer).matches();
        ProverTransport transport = ProverTransport.getInstance(this.activity);

        if (isEmail) {
            transport.setReferrer(null, referrer, setReferrerNetworkListener);
        } else if (referrer.length() == 6) {
            // Any other six-character value, e.g. "AB12CD", is sent as the code with a null email;
            // values of five or seven characters fall through to the alert.
            transport.setReferrer(referrer, null, setReferrerNetworkListener);
        } else {
            // No request is made here, and the rejected value is shown back to the user in the
            // message.
            showBadReferrerAlert(referrer);
        }
    }

    private void showBadReferrerAlert(String referrer) {
        new AlertDialog.Builder(this.activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.badReferrer)
                .setMessage(this.activity.getString(R.string.not_a_valid_referrer, referrer))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                .show();
    }

    /**
     * The referrer shown is the string the transport hands back, not the value read from the URI.
     */
    private void onNetworkRequestDone(NetworkRequest request, String referrer) {
        new AlertDialog.Builder(this.activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.referrer_set)
                .setMessage(this.activity.getString(R.string.referrer_set_message, referrer))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                .show();
    }

    /**
     * The message text comes from ErrorHelper's mapping of the exception.
     */
    private void onNetworkRequestError(NetworkRequest request, Exception e) {
        new AlertDialog.Builder(this.activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.error_setting_referrer)
                .setMessage(ErrorHelper.getErrorMessage(e, this.activity))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                .show();
    }
}
