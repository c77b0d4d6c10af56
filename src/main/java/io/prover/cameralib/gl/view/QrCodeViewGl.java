/*
 * Shows a QR code bitmap as a texture on a centered quad that stays square on screen whatever the
 * preview aspect. The code can be set at any time, but its bitmap is uploaded only once the
 * texture has an id, either during init or by a later loadQrCodeTexture call. The quad comes from
 * init(int, int, int) or from setSize.
 */
package io.prover.cameralib.gl.view;

import android.opengl.GLES20;

import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.ImageTexture;
import io.prover.cameralib.gl.model.TexturedRect;
import io.prover.cameralib.gl.prog.CopyProgram;
import io.prover.cameralib.model.QrCodeImage;

public class QrCodeViewGl {

    private static final float SIZE = 0.8f;

    private QrCodeImage qrCode;

    private final ImageTexture imageTexture = new ImageTexture();
    private TexturedRect rect;


    public void setQrCode(QrCodeImage qrCode) {
        this.qrCode = qrCode;
    }



    public void loadQrCodeTexture() {
        // A texture id of 0 means init has not run yet, so there is nothing to upload into.
        if(imageTexture.texId == 0 || qrCode == null)
            return;
        imageTexture.bind();
        imageTexture.loadBitmap(qrCode.getBitmap());
        // Nearest filtering keeps module edges sharp when the small bitmap is stretched over the
        // quad.
        imageTexture.setScaleMode( GLES20.GL_NEAREST );
    }

    public void init(int texId, int previewWidth, int previewHeight) {
        imageTexture.init(texId);
        // Example at 1920x1080: ar is about 1.778, so the landscape branch gives sizeX 0.45 and
        // sizeY 0.8. That is 0.45 * 960 = 432 px and 0.8 * 540 = 432 px, a square.
        final float ar = Math.max(previewWidth, previewHeight) / (float) Math.min(previewWidth, previewHeight);

        float sizeX;
        float sizeY;
        if(previewWidth > previewHeight) {
            sizeX = SIZE / ar;
            sizeY = SIZE;
        } else {
            sizeX = SIZE;
            sizeY = SIZE / ar;
        }
        rect = new TexturedRect(-sizeX, sizeY, sizeX, -sizeY);
        rect.init();

        if(qrCode != null) {
            loadQrCodeTexture();
        }
    }

    /**
     * This overload does not build rect, so draw shows nothing until setSize is called.
     */
    public void init(GlTextures textures) {
        imageTexture.init(textures);
        if(qrCode != null)
            loadQrCodeTexture();
    }

    public void setSize(int previewWidth, int previewHeight) {
        final float ar = Math.max(previewWidth, previewHeight) / (float) Math.min(previewWidth, previewHeight);

        float sizeX;
        float sizeY;
        if(previewWidth > previewHeight) {
            sizeX = SIZE / ar;
            sizeY = SIZE;
        } else {
            sizeX = SIZE;
            sizeY = SIZE / ar;
        }
        rect = new TexturedRect(-sizeX, sizeY, sizeX, -sizeY);
        rect.init();
    }


    public boolean qrCodeSet() {
        return qrCode != null;
    }

    /**
     * Draws nothing until setSize has built the rect, as a renderer may hold a code before its
     * recorder output is known.
     */
    public void draw(CopyProgram drawTexture) {
        if (rect != null)
            drawTexture.draw(imageTexture, rect);
    }
}
