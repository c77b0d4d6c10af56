/*
 * A mutable 2D float vector whose operations change it in place, most of them returning this for
 * chaining.
 */
package io.prover.cameralib.gl.lines;

public class Vector2d {
    public float x, y;

    public Vector2d() {
    }

    public Vector2d(float x, float y) {
        this.x = x;
        this.y = y;
    }

    float scalarMul(Vector2d v) {
        return x * v.x + y * v.y;
    }

    /**
     * The z component of the 3D cross product: (1, 0) with (0, 1) gives 1, and it is positive when
     * v lies counter-clockwise of this.
     */
    float vectorMulZ(Vector2d v) {
        return x * v.y - y * v.x;
    }

    public Vector2d set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2d set(Vector2d v) {
        this.x = v.x;
        this.y = v.y;
        return this;
    }

    /**
     * Rotates counter-clockwise by degrees, computing in double before narrowing: (1, 0) rotated
     * 90 gives about (0, 1).
     */
    public Vector2d rotate(double angleDeg) {
        double angle = angleDeg / 180 * Math.PI;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        float nx = (float) (x * cos - y * sin), ny = (float) (x * sin + y * cos);
        x = nx;
        y = ny;
        return this;
    }

    public Vector2d add(Vector2d v, float scale) {
        x += v.x * scale;
        y += v.y * scale;
        return this;
    }

    public Vector2d add(float x, float y, float scale) {
        this.x += x * scale;
        this.y += y * scale;
        return this;
    }

    public Vector2d add(float x, float y) {
        this.x += x;
        this.y += y;
        return this;
    }

    public Vector2d add(Vector2d v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public void scale(float scale) {
        x *= scale;
        y *= scale;
    }
}
