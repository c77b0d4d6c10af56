// Shows a single-channel (alpha) texture as opaque grey.
precision mediump float;
uniform sampler2D s_texture;
varying vec2 v_texCoord;

void main() {
    float value = texture2D(s_texture, v_texCoord).a;
    gl_FragColor = vec4(value, value, value, 1.0);
}
