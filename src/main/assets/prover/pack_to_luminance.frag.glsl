// Packs four horizontally neighbouring luma values into one RGBA pixel, so a target a quarter as
// wide reads back as one byte per source pixel. hStepVec is one source pixel in texture units.
precision mediump float;
uniform sampler2D s_texture;
uniform float hStepVec;
varying vec2 v_texCoord;

float luma(float offset) {
    return dot(texture2D(s_texture, v_texCoord + vec2(offset * hStepVec, 0.0)).rgb, vec3(0.299, 0.587, 0.114));
}

void main() {
    gl_FragColor = vec4(luma(-1.5), luma(-0.5), luma(0.5), luma(1.5));
}
