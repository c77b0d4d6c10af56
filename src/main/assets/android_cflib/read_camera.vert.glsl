// Maps the shape's texture coordinates through the camera frame's transform.
attribute vec4 position;
attribute vec4 texCoordinate;
uniform mat4 texMatrix;
varying vec2 v_texCoord;

void main() {
    gl_Position = position;
    v_texCoord = (texMatrix * texCoordinate).xy;
}
