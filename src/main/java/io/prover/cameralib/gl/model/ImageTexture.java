/*
 * A 2D texture whose id is either given directly or taken from a GlTextures pool, with pixels
 * uploaded from a Bitmap. loadBitmap writes into whatever texture is bound to GL_TEXTURE_2D, so
 * this texture must be bound before it is called.
 */
package io.prover.cameralib.gl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import io.prover.cameralib.gl.lib.GlUtil;

public class ImageTexture extends Texture {

    public ImageTexture() {
        super(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Uses an already generated texture id.
     */
    public void init(int texId) {
        this.texId = texId;
    }

    public void init(
            GlTextures glTextures
    ) {
        this.textures = glTextures;
        this.texId = glTextures.getNextTexture();
    }

    /**
     * The internal format follows the bitmap's config, and edges clamp so sampling at the border
     * does not wrap to the opposite side.
     */
    public void loadBitmap(Bitmap bitmap) {
        GLUtils.texImage2D(target, 0, GLUtils.getInternalFormat(bitmap), bitmap, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("ImageTexture#init", true);
    }
}
