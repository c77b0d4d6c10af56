// Passes a shape's position and texture coordinate through.
attribute vec4 position;
attribute vec4 texCoordinate;
varying vec2 v_texCoord;

void main() {
    gl_Position = position;
    v_texCoord = texCoordinate.xy;
}
