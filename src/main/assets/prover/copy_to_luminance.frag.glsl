// Writes the luma (BT.601) of the source into every channel, so the first byte of each read-back
// RGBA pixel is the pixel's luminance.
precision mediump float;
uniform sampler2D s_texture;
varying vec2 v_texCoord;

void main() {
    float luma = dot(texture2D(s_texture, v_texCoord).rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(luma, luma, luma, luma);
}
