/*
 * A drawing step that renders a given texture, as CopyTask does.
 */
package io.prover.cameralib.gl.model;

public interface ITexturedTask {
    void draw(IGlTexture texture);
}
