/*
 * Encodes text as a QR code bitmap, prefixing a UTF-8 byte order mark unless the text already
 * starts with one, and keeps the original text in message.
 */
package io.prover.cameralib.model;

import android.graphics.Bitmap;

import io.nayuki.qrcodegen.QrCode;

import java.nio.charset.StandardCharsets;

public class QrCodeImage {
    private final Bitmap bitmap;
    final String message;

    public QrCodeImage(String data) {
        message = data;
        // Add BOM mark
        final byte[] utf8 = data.getBytes(StandardCharsets.UTF_8);
        if(utf8[0] != (byte)0xEF || utf8[1] != (byte)0xBB || utf8[2] != (byte)0xBF) {
            //EF BB BF
            final byte[] withbom = new byte[utf8.length + 3];
            withbom[0] = (byte)0xEF;
            withbom[1] = (byte)0xBB;
            withbom[2] = (byte)0xBF;
            System.arraycopy(utf8, 0, withbom, 3, utf8.length);
            data = new String(withbom);
        }
        // QUARTILE error correction trades capacity for the ability to read a code with some
        // modules damaged or covered.
        QrCode code = QrCode.encodeText(data, QrCode.Ecc.QUARTILE);
        bitmap = code.toImage(1,1, Bitmap.Config.ARGB_8888, 0xFF000000, 0xFFFFFFFF);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
