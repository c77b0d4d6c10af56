#extension GL_OES_EGL_image_external : require
// Reads the camera's external texture.
precision mediump float;
uniform samplerExternalOES s_texture;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(s_texture, v_texCoord);
}
