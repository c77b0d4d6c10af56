/*
 * Moves a view's translation from its start point to a target along a path with constant
 * acceleration, so the view keeps the velocity it had since its previous sample and lands exactly
 * on the target when the duration ends.
 */
package io.prover.swypeid.util;

import android.animation.TimeAnimator;
import android.view.View;

public class ViewSlowdownAnimator {
    public void animateSlowdown(
            final View view,
            final float startX,
            final float startY,
            final int prevX,
            final float prevY,
            final int prevDeltaTime,
            final int targetX,
            final int targetY,
            int durationMs
    ) {
        final float velocityX = 1f * (startX - prevX) / prevDeltaTime;
        final float velocityY = 1f * (startY - prevY) / prevDeltaTime;
        float durationF = durationMs;
        TimeAnimator anim = new TimeAnimator();
        anim.setDuration(durationMs);
        // Acceleration solves target = start + v*D + a*D*D/2 for a. For example, start 0, v 1,
        // target 100 and D 200 give a = 2*(100-200)/40000 = -0.005.
        final float accX = (2f * (targetX - startX - velocityX * durationF)) / durationF / durationF;
        final float accY = (2f * (targetY - startY - velocityY * durationF)) / durationF / durationF;

        anim.setTimeListener((animation, totalTime, deltaTime) -> {
            float t = Math.min(totalTime, durationF);
            float t_sq_div_2 = t * t / 2f;
            float newX = startX + velocityX * t + accX * t_sq_div_2;
            float newY = startY + velocityY * t + accY * t_sq_div_2;

            view.setTranslationX(newX);
            view.setTranslationY(newY);
            if (totalTime >= durationMs) {
                animation.end();
            }
        });
        anim.start();
    }
}
