package io.prover.swypeid.util;

public class MathUtil {

    /**
     * calculates angle in degrees with 0 = (1;0); 90 = (0;1), 180 = (-1;0), 270 = (0;-1) point.
     */
    public static float getAngle(float x, float y) {
        double angle;
        if(x == 0) {
            angle = (y > 0) ? 90 : 270;
        } else {
            // atan covers only -90..90. For (1,-1) this gives -45, and the wrap below turns it
            // into 315. (0,0) falls in the x == 0 branch and gives 270.
            angle = (Math.atan(y / x)*180)/Math.PI;
            // correction for the quarters II and III
            angle = (x < 0) ? angle + 180 : angle;

            // bring quarter IV to the positive numbers side
            angle = (angle + 360) % 360;
        }

        return (float)angle;
    }
}
