/*
 * Turns a failed request into text for the user. It tests the exception's type from the most
 * specific cases first, and ends with a generic message that carries the exception's own text.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.exception.CallToGooglePurchaseVerificationServiceFailedException;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.api2.exception.ServerErrorException;

import java.io.IOException;

import org.json.JSONException;

/**
 * The message a user is shown for a failed request.
 */
public class ErrorHelper {

    public static String getErrorMessage(Exception e, Context context) {
        if (e instanceof PurchaseTokenInvalidException) {
            return context.getString(R.string.error_purchase_token_invalid);
        } else if (e instanceof CallToGooglePurchaseVerificationServiceFailedException) {
            return context.getString(R.string.error_purchase_verification_failed);
        } else if (e instanceof ServerErrorException) {
            // For a server error, the server's own message is shown when it is not empty;
            // otherwise a generic text shows the HTTP status code.
            String message = e.getMessage();
            return message != null && !message.isEmpty()
                    ? message
                    : context.getString(R.string.error_server_d, ((ServerErrorException) e).code);
        } else if (e instanceof IOException) {
            return context.getString(R.string.error_no_connection);
        } else if (e instanceof JSONException) {
            return context.getString(R.string.error_bad_server_reply);
        }
        // String.valueOf turns a null localized message into the text "null" rather than passing
        // null into the format.
        return context.getString(R.string.error_unknown_s, String.valueOf(e.getLocalizedMessage()));
    }
}
