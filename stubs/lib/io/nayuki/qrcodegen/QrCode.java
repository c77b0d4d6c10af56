// Stand-in for the Android variant of QR Code generator (io.nayuki.qrcodegen.QrCode): the
// encoding is done by ZXing (com.google.zxing:core), the drawing into a Bitmap is done here.
package io.nayuki.qrcodegen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;

public final class QrCode {
    /**
     * Width and height of the symbol, in modules.
     */
    public final int size;

    private final ByteMatrix modules;

    private QrCode(ByteMatrix modules) {
        this.modules = modules;
        this.size = modules.getWidth();
    }

    /**
     * Text that is not all digits or alphanumeric goes in byte mode as UTF-8, without an ECI
     * marker. ZXing writes byte mode in ISO-8859-1, so it is handed the UTF-8 bytes one char per
     * byte.
     */
    public static QrCode encodeText(String text, Ecc ecl) {
        return encode(new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), ecl);
    }

    /**
     * ZXing picks numeric mode by itself for a string of digits.
     */
    public static QrCode encodeNumeric(String digits, Ecc ecl) {
        return encode(digits, ecl);
    }

    private static QrCode encode(String content, Ecc ecl) {
        try {
            return new QrCode(Encoder.encode(content, ecl.level, null).getMatrix());
        } catch (WriterException e) {
            throw new IllegalArgumentException("Data cannot be encoded as a QR code", e);
        }
    }

    /**
     * Each module becomes a scale x scale square; border is the quiet zone width in modules.
     */
    public Bitmap toImage(int scale, int border, Bitmap.Config config, int darkColor, int lightColor) {
        int width = (size + 2 * border) * scale;
        int[] pixels = new int[width * width];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                int moduleX = x / scale - border;
                int moduleY = y / scale - border;
                pixels[y * width + x] = isDark(moduleX, moduleY) ? darkColor : lightColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, width, config);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
        return bitmap;
    }

    /**
     * Black on white, with the logo drawn on top. logoArea is where the logo goes, in bitmap
     * pixels; when null, the logo is centred at the size of its own bounds. The logo's bounds are
     * set to that area.
     */
    public Bitmap toImage(int scale, int border, Bitmap.Config config, Drawable logo, Rect logoArea) {
        Bitmap bitmap = toImage(scale, border, config, 0xFF000000, 0xFFFFFFFF);
        Rect area = logoArea;
        if (area == null) {
            Rect bounds = logo.getBounds();
            int left = (bitmap.getWidth() - bounds.width()) / 2;
            int top = (bitmap.getHeight() - bounds.height()) / 2;
            area = new Rect(left, top, left + bounds.width(), top + bounds.height());
        }
        logo.setBounds(area);
        logo.draw(new Canvas(bitmap));
        return bitmap;
    }

    private boolean isDark(int x, int y) {
        return x >= 0 && y >= 0 && x < size && y < size && modules.get(x, y) == 1;
    }

    public enum Ecc {
        QUARTILE(ErrorCorrectionLevel.Q);

        final ErrorCorrectionLevel level;

        Ecc(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }
}
