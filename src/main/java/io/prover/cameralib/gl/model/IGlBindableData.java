/*
 * Contract for GL data that is initialised, filled from float arrays, bound at an offset, unbound
 * and finally released.
 */
package io.prover.cameralib.gl.model;

public interface IGlBindableData {

    void init();

    void bind(int offset);

    void bind(int offset, int components);

    void fillData(int vbo, float[] data, int components, int offset);

    void unbind();

    void release();
}
