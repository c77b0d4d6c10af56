// Colour goes from u_color_end (faded) to u_color_start (fresh). Filled strips (u_solid 0) fade out
// towards the edges between the first two visibility thresholds; outlines (u_solid 1) don't.
precision mediump float;
uniform vec3 u_visibility_threshold;
uniform float u_solid;
uniform vec4 u_color_start;
uniform vec4 u_color_end;
varying float v_direction;
varying float v_fresh;

void main() {
    vec4 color = mix(u_color_end, u_color_start, v_fresh);
    float edge = mix(smoothstep(u_visibility_threshold.x, u_visibility_threshold.y, v_direction), 1.0, u_solid);
    float alpha = clamp(color.a, 0.0, 1.0) * edge;
    if (alpha <= 0.0) discard;
    gl_FragColor = vec4(color.rgb, alpha);
}
