// Transforms the shape by scaleTransform (e.g. to fit the preview), texture coordinates unchanged.
attribute vec4 position;
attribute vec4 texCoordinate;
uniform mat4 scaleTransform;
varying vec2 v_texCoord;

void main() {
    gl_Position = scaleTransform * position;
    v_texCoord = texCoordinate.xy;
}
