/*
 * Turns mission and transport failures into alert dialogs. The constructor subscribes to the
 * mission's general error listener and to the transport's order failure events. Only critical
 * general errors produce a dialog, and those also go to Crashlytics when Fabric is initialized.
 * Every dialog is shown through safeShow, so a failed show never escapes into the listener that
 * reported the error.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.prover.common.transport.IOrderData;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.OrdersTransportV1;
import io.prover.swypeid.R;
import io.prover.swypeid.model.PostProcessingException;
import io.prover.swypeid.model.SendFileHashException;
import io.prover.swypeid.model.SwypeIdRootModel;

public class ErrorHandler {
    private final Activity activity;
    private final SwypeIdRootModel mission;

    public ErrorHandler(Activity activity, SwypeIdRootModel mission) {
        this.mission = mission;
        this.activity = activity;

        // Both subscriptions are made in the constructor and hold this handler for as long as the
        // mission's listener lists keep them.
        this.mission.mission.generalErrorListener.add((e, request, isCritical) -> {
            onGeneralError(e, request, isCritical);
        });

        this.mission.transport.onOrderRequestFailed.add(this::orderRequestFailed);
    }

    /**
     * STATUS_SWYPE_CODE_FAILED and STATUS_POST_FILE_FAILED are the only statuses handled; any
     * other is ignored. STATUS_POST_FILE_FAILED needs data, because the retry resends it.
     */
    private void orderRequestFailed(OrderType type, int status, IOrderData data, Exception e) {
        switch (status) {
            case OrdersTransportV1.STATUS_SWYPE_CODE_FAILED:
                showFailedToGetSwypeCodeError();
                break;
            case OrdersTransportV1.STATUS_POST_FILE_FAILED:
                if (data != null) {
                    showFailedToPostVideoHash(data);
                }
                break;
        }
    }

    private void onGeneralError(Exception e, NetworkRequest request, boolean isErrorState) {
        // Errors reported as non-critical are dropped without a dialog or logging.
        if (!isErrorState) {
            return;
        }
        // The two known exception types are tested first. Anything else falls through to the
        // generic message with its localized text.
        if (e instanceof PostProcessingException) {
            showFailedPostprocessingException((PostProcessingException)e);
        } else if (e instanceof SendFileHashException) {
            showFailedToSendException((SendFileHashException) e);
        } else {
            showUnknownException(e);
        }
    }

    private void showFailedToGetSwypeCodeError() {
        showSimpleMessage(R.string.networkError,  activity.getResources().getString(R.string.failedToGetSwypeCode));
    }

    /**
     * Non-cancelable, so the user must choose. Retry passes the same order data back to the
     * transport, and cancel only dismisses the dialog.
     */
    private void showFailedToPostVideoHash(IOrderData data) {
        safeShow(new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.networkError)
                .setMessage(R.string.failedToSendVideoHash)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    mission.transport.retrySendFileRequest(data);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setCancelable(false));
    }

    /**
     * Any exception from show() is caught and logged under the tag swypeId, for example when the
     * activity's window is no longer valid.
     */
    private void safeShow(AlertDialog.Builder builder) {
        try {
            builder.show();
        } catch (Exception e) {
            Log.e("swypeId", "safeShow: ", e);
        }
    }

    private void showFailedPostprocessingException(PostProcessingException e) {
        showSimpleMessage(R.string.error, activity.getResources().getString(R.string.error__postprocessing, e.code));
        // Crashlytics is called only after Fabric has been set up.
        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    private void showFailedToSendException(SendFileHashException e) {
        // The format string receives the exception's code and its localized message.
        showSimpleMessage(R.string.error, activity.getResources().getString(R.string.error_d_s_restart, e.code, e.getLocalizedMessage()));
        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    private void showUnknownException(Exception e) {
        showSimpleMessage(R.string.error, activity.getResources().getString(R.string.error_s_restart, e.getLocalizedMessage()));
        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A dialog with a title, a message and an OK button that only dismisses it.
     */
    private void showSimpleMessage(int title, String message) {
        safeShow(new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }));
    }
}
