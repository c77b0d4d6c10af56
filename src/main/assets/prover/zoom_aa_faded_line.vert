// a_position is (x, y, direction, time): direction is 1 on the line's centre and 0 on its edges,
// time is when the point starts to fade. u_fadeout is (current time, fade length).
attribute vec4 a_position;
uniform mat4 u_mvpMatrix;
uniform vec2 u_fadeout;
varying float v_direction;
varying float v_fresh;

void main() {
    gl_Position = u_mvpMatrix * vec4(a_position.xy, 0.0, 1.0);
    v_direction = a_position.z;
    v_fresh = clamp((a_position.w + u_fadeout.y - u_fadeout.x) / max(u_fadeout.y, 0.0001), 0.0, 1.0);
}
