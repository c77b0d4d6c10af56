/*
 * Routes QR-code changes onto the renderer's handler thread. Each message carries a QrCodeImage,
 * and handleMessage passes it to the renderer's setQrCode, while any other message code goes to
 * the base handler. startRecorderOutput sets the code, starts recording and then schedules a null
 * code for the stop time.
 */
package io.prover.cameralib.gl;

import android.os.Message;

import io.prover.cameralib.model.QrCodeImage;

public class CrowdFilmingRenderHandler extends RenderHandler<CrowdFilmingCameraRenderer> {
    private static final int MSG_SET_QR_CODE = 9;

    public CrowdFilmingRenderHandler(CrowdFilmingCameraRenderer renderer) {
        super(renderer);
    }

    public void sendSetQrCode(QrCodeImage qrCode) {
        sendMessage(obtainMessage(MSG_SET_QR_CODE, qrCode));
    }

    public void startRecorderOutput(QrCodeImage qrCode, long stopTimestamp) {
        sendSetQrCode(qrCode);
        startRecorderOutput();

        // Example: a stopTimestamp 5000 ms ahead of now gives delayMs 5000. If the stop time has
        // already passed, the delay is negative and Handler delivers the message as if the delay
        // were zero.
        long delayMs = stopTimestamp - System.currentTimeMillis();
        sendMessageDelayed(obtainMessage(MSG_SET_QR_CODE, null), delayMs);
    }

    @Override
    protected void handleMessage(CrowdFilmingCameraRenderer renderer, Message msg) {
        switch (msg.what) {
            case MSG_SET_QR_CODE:
                renderer.setQrCode((QrCodeImage) msg.obj);
                break;
            default:
                super.handleMessage(renderer, msg);
                break;
        }
    }
}
