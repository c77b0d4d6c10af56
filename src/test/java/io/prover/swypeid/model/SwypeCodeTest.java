package io.prover.swypeid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Swype codes as the server sends them, and the mirrored codes a front camera's detector follows. */
@RunWith(RobolectricTestRunner.class)
public class SwypeCodeTest {

    @Test
    public void codesAreReadAndMirroredStepByStep() {
        SwypeCode code = new SwypeCode("*1238");
        assertEquals(4, code.length());
        assertEquals(8, code.getDirectionAtIndex(3));
        // up, up-right, right, up-left mirrored left to right, then top to bottom
        assertEquals("*1872", code.flipHorizontal().getCodeV2());
        assertEquals("*5436", code.flipVertical().getCodeV2());
        assertEquals("*1238", code.flipHorizontal().flipHorizontal().getCode());
        assertThrows(IllegalArgumentException.class, () -> new SwypeCode("*1290"));
    }
}
