// Weights are L(x) = sinc(x) sinc(x / 2) at x = offset / 2, normalised; the even offsets weigh 0.
precision mediump float;
uniform sampler2D inputImageTexture;
varying vec2 centerCoordinate;
varying vec2 oneStepBack;
varying vec2 oneStepForward;
varying vec2 threeStepsBack;
varying vec2 threeStepsForward;

void main() {
    vec4 sum = texture2D(inputImageTexture, centerCoordinate) * 0.4953;
    sum += (texture2D(inputImageTexture, oneStepBack) + texture2D(inputImageTexture, oneStepForward)) * 0.2839;
    sum += (texture2D(inputImageTexture, threeStepsBack) + texture2D(inputImageTexture, threeStepsForward)) * -0.0316;
    gl_FragColor = sum;
}
