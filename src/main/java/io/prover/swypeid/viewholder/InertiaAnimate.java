/*
 * Moves a value toward a target over a ValueAnimator (400 ms by default) and reports each position
 * to the listener. The motion has two constant-acceleration halves, so it ends exactly at the
 * target with zero velocity. Velocity is measured per whole animation, not per second.
 */
package io.prover.swypeid.viewholder;

import android.animation.ValueAnimator;

public class InertiaAnimate {

    public interface PositionUpdateListener {
        void onPositionUpdate(float position);
    }

    private final ValueAnimator animator;
    private float target;
    private float start = 0f;
    private float initialVelocity = 0f;
    private float accelerationFirst = 0f;
    private float accelerationSecond = 0f;
    private float position = 0f;
    private float velocity = 0f;
    private final PositionUpdateListener listener;

    public InertiaAnimate(PositionUpdateListener listener) {
        this.listener = listener;
        this.animator = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(400);
        this.animator.addUpdateListener((updatedAnimator) -> onAnimatorUpdate(updatedAnimator));
    }

    public void setDuration(int duration) {
        this.animator.setDuration(duration);
    }

    /**
     * An unchanged target is ignored. Otherwise the animation restarts from the current position
     * and velocity, so retargeting mid-flight stays smooth. Both target and position start at 0,
     * so an initial setTarget(0) does nothing.
     */
    public void setTarget(float targetPosition) {
        if (target == targetPosition) {
            return;
        }
        start = position;
        initialVelocity = velocity;
        target = targetPosition;
        animator.cancel();

        float targetDisplacement = target - position;

        // one acceleration for the first half of the animation, another for the second half
        accelerationFirst = (targetDisplacement - 1.5f * initialVelocity * 0.5f) / 0.25f;
        accelerationSecond = -initialVelocity / 0.5f - accelerationFirst;

        animator.start();
    }

    private void onAnimatorUpdate(ValueAnimator valueAnimator) {
        float x = valueAnimator.getAnimatedFraction();

        if (x < 0.5f) {
            velocity = initialVelocity + accelerationFirst * x;
            position = start + initialVelocity * x + accelerationFirst * x*x*0.5f;
        } else {
            float midpointVelocity = initialVelocity + accelerationFirst*0.5f;
            float elapsed = x - 0.5f;
            velocity = midpointVelocity + accelerationSecond * elapsed;

            // The first term is start plus initialVelocity times x, plus the first half's
            // displacement from acceleration (0.125 times accelerationFirst). The remaining terms
            // add the second half's motion from the midpoint velocity. At x = 1 in the example: 50
            // + 100 - 50 = 100.
            position = start + initialVelocity * x + 0.125f * accelerationFirst
                    + accelerationFirst * 0.5f * elapsed + accelerationSecond * elapsed * elapsed * 0.5f;
        }

        listener.onPositionUpdate(position);
    }
}
