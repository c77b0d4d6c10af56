package io.prover.cameralib.gl.model;

/**
 * A rectangle in clip space, textured with the whole texture: (left, top) takes texture
 * coordinate (0, 1) and (right, bottom) takes (1, 0). Texture coordinates are vec4 (s, t, 0, 1) so
 * a texture matrix can be applied to them.
 */
public class TexturedRect extends GlTexturedFinalShape2D {

    public TexturedRect(float left, float top, float right, float bottom) {
        super(new short[]{0, 1, 2, 0, 2, 3},
                new float[]{left, top, left, bottom, right, bottom, right, top},
                new float[]{0, 1, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1});
    }

    /**
     * The whole viewport, not flipped.
     */
    public static TexturedRect fullScreen() {
        return new TexturedRect(-1, 1, 1, -1);
    }
}
