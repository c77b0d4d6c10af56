/*
 * Checks the camera size helpers with four common sizes, two of 16:9 and two of 4:3. It covers
 * rotation handling on Size, the area and ratio comparators, ResolutionSelector's video size,
 * Camera2PrefsHelper's preview size choice and the orientation hint for recording. Each expected
 * value follows from the sizes' areas, ratios and fit within the view, as the comments trace.
 */
package io.prover.cameralib.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sizes, their orderings, the preview size choice and the recording orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraGeometryTest {
    /**
     * Areas of 2073600, 921600, 307200 and 76800 pixels; the first two are 16:9 and the last two
     * 4:3.
     */
    private static final Size FULL_HD = new Size(1920, 1080);
    private static final Size HD = new Size(1280, 720);
    private static final Size VGA = new Size(640, 480);
    private static final Size QVGA = new Size(320, 240);

    @Test
    public void sizesMatchAcrossRotationAndSortByAreaOrRatio() {
        // flip swaps width and height, giving 1080x1920, which is portrait; equals still tells the
        // two apart, while equalsIgnoringRotation does not.
        assertEquals(Orientation.Portrait, FULL_HD.flip().getOrientation());
        assertEquals(FULL_HD, FULL_HD.flip().toLandscape());
        assertTrue(FULL_HD.equalsIgnoringRotation(new Size(1080, 1920)));
        assertFalse(FULL_HD.equalsIgnoringRotation(null));
        assertFalse(FULL_HD.equals(FULL_HD.flip()));

        List<Size> sizes = new ArrayList<>(Arrays.asList(QVGA, FULL_HD, VGA, HD));
        Collections.sort(sizes, new Size.CameraAreaComparator());
        // Largest area first.
        assertEquals(Arrays.asList(FULL_HD, HD, VGA, QVGA), sizes);
        // the video size selector keeps the largest size within the requested one
        assertEquals(HD, new ResolutionSelector().getOptimalVideoSize(new Size(720, 1280), sizes));

        Collections.sort(sizes, new Size.CameraSizeRatioComparator(16f / 9));
        // With 16:9 requested, both 16:9 sizes come first; with 4:3, both 4:3 sizes do, and each
        // pair stays larger first.
        assertEquals(Arrays.asList(FULL_HD, HD, VGA, QVGA), sizes);
        Collections.sort(sizes, new Size.CameraSizeRatioComparator(4f / 3));
        assertEquals(Arrays.asList(VGA, QVGA, FULL_HD, HD), sizes);
    }

    @Test
    public void previewSizeKeepsTheVideoRatioWithinTheView() {
        Camera2PrefsHelper helper = new Camera2PrefsHelper();
        List<Size> choices = Arrays.asList(QVGA, FULL_HD, VGA, HD);
        // a portrait view of 1080x1920 takes landscape camera sizes up to 1920x1080
        assertEquals(FULL_HD, helper.chooseOptimalSize(choices, new Size(1080, 1920), HD, .1f));
        // The view turned landscape is 1300x800; of the 16:9 sizes, 1280x720 fits and 1920x1080
        // does not, and the flipped aspect size still matches the ratio.
        assertEquals(HD, helper.chooseOptimalSize(choices, new Size(800, 1300), FULL_HD.flip(), .1f));
        // The 4:3 sizes that fit within 1300x800 are 640x480 and 320x240, and the larger one wins.
        assertEquals(VGA, helper.chooseOptimalSize(choices, new Size(800, 1300), VGA, .1f));
        // nothing of the ratio fits: the smallest of the ratio
        assertEquals(HD, helper.chooseOptimalSize(choices, new Size(100, 100), FULL_HD, .1f));
        // nothing of the ratio: the largest that fits
        assertEquals(VGA, helper.chooseOptimalSize(choices, new Size(700, 700), new Size(1000, 1000), .1f));
    }

    @Test
    public void orientationHintTurnsTheSensorAgainstTheDisplay() {
        // The asserted values equal the sensor angle minus the display rotation in degrees, mod
        // 360: 90-0=90, 90-90=0, 90-180=-90 which becomes 270, and 270-90=180. The Surface
        // constants are rotation codes 0 to 3, not degrees.
        assertEquals(90, OrientationHelper.getOrientationHint(90, Surface.ROTATION_0));
        assertEquals(0, OrientationHelper.getOrientationHint(90, Surface.ROTATION_90));
        assertEquals(270, OrientationHelper.getOrientationHint(90, Surface.ROTATION_180));
        assertEquals(180, OrientationHelper.getOrientationHint(270, Surface.ROTATION_90));
    }
}
