/*
 * Eases a camera alpha toward a target value at a fixed rate. Each read of getCameraAlpha steps
 * the alpha by the milliseconds elapsed since the previous step or the last target change.
 */
package io.prover.cameralib.gl.prog;

public class CameraFader {
    private static final float FADE_ALPHA = 0.4f;
    /**
     * Rate of 0.75 alpha per second; fading from 1.0 down to FADE_ALPHA 0.4 takes 0.6 / 0.00075 =
     * 800 ms.
     */
    private static final float FADE_SPEED = 0.75f / 1000;
    private float alpha = 1.0f;
    private float desiredAlpha = 1.0f;
    private long time;

    public void setFade(boolean fade) {
        time = System.currentTimeMillis();
        if (fade) {
            desiredAlpha = FADE_ALPHA;
        } else {
            desiredAlpha = 1.0f;
        }
    }

    public void setDesiredAlpha(float alpha) {
        time = System.currentTimeMillis();
        desiredAlpha = alpha;
    }

    public float getCameraAlpha() {
        if (desiredAlpha != alpha) {
            if (desiredAlpha > alpha) {
                // For example, a read 100 ms after setFade(false) from 0.4 gives min(1.0, 0.4 +
                // 0.075) = 0.475. The min and max stop overshoot however long the gap between
                // reads.
                alpha = Math.min(desiredAlpha, alpha + FADE_SPEED * (System.currentTimeMillis() - time));
            } else {
                alpha = Math.max(desiredAlpha, alpha - FADE_SPEED * (System.currentTimeMillis() - time));
            }
            // The time is reset only while moving, so the next read measures just the new
            // interval.
            time = System.currentTimeMillis();
        }
        return alpha;
    }
}
