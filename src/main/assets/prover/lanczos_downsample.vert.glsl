// Lanczos (a = 2) taps along one axis: the step (texelWidthOffset, texelHeightOffset) is one source
// texel, with zero on the other axis.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
varying vec2 centerCoordinate;
varying vec2 oneStepBack;
varying vec2 oneStepForward;
varying vec2 threeStepsBack;
varying vec2 threeStepsForward;

void main() {
    gl_Position = position;
    vec2 step = vec2(texelWidthOffset, texelHeightOffset);
    centerCoordinate = inputTextureCoordinate.xy;
    oneStepBack = centerCoordinate - step;
    oneStepForward = centerCoordinate + step;
    threeStepsBack = centerCoordinate - 3.0 * step;
    threeStepsForward = centerCoordinate + 3.0 * step;
}
