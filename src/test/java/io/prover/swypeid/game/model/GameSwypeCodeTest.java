/*
 * Tests GameSwypeCode on the JVM alone. A code is '*' followed by digits 1 to 8, and no digit
 * appears four times in a row. Infinite codes grow at their end, fixed ones time every step at
 * 20000, and infinite step durations come from the duration maker given.
 */
package io.prover.swypeid.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's own codes: random steps, never more than three alike in a row, and their times. */
public class GameSwypeCodeTest {

    @Test
    public void fixedCodesHaveEightShortChainedStepsTimedAsAWhole() {
        // Codes are random, so 200 of them are made to give a broken rule a chance to show up.
        for (int n = 0; n < 200; n++) {
            GameSwypeCode code = new GameSwypeCode(8, 3, null);
            assertTrue(code.isFixedLengthSwype());
            assertTrue(code.getCode(), code.getCode().matches("\\*[1-8]{8}"));
            assertChainsAtMostThree(code);
            assertEquals(20000, code.getDurationForIndex(0));
            assertEquals(20000, code.getDurationForIndex(7));
        }
    }

    @Test
    public void infiniteCodesGrowAStepAtATimeAndFastOnesGetFaster() {
        GameSwypeCode code = new GameSwypeCode(2, 3, new InfiniteFastSwypeStepDurationMaker());
        assertFalse(code.isFixedLengthSwype());
        String start = code.getCode();
        for (int i = 0; i < 100; i++) {
            code.generateOneMoreStep();
        }
        // 2 starting steps plus 100 added make 102.
        assertEquals(102, code.length());
        assertTrue(code.getCode().startsWith(start));
        assertTrue(code.getCode().matches("\\*[1-8]{102}"));
        assertChainsAtMostThree(code);
        // The values fit each step taking 98% of the one before: 2000, then 1960, and 2000 ×
        // 0.98^10 ≈ 1634 at index 10.
        assertEquals(2000, code.getDurationForIndex(0));
        assertEquals(1960, code.getDurationForIndex(1));
        assertEquals(1634, code.getDurationForIndex(10));

        // With the plain infinite maker a step still takes 2000 at index 50.
        assertEquals(2000, new GameSwypeCode(2, 3, new InfiniteSwypeStepDurationMaker()).getDurationForIndex(50));
    }

    private static void assertChainsAtMostThree(GameSwypeCode code) {
        String digits = code.getCode().substring(1);
        // Each index from 3 on checks a window of itself and the three digits before it, with the
        // '*' dropped first; so "1112" passes and "1111" fails.
        for (int i = 3; i < digits.length(); i++) {
            char c = digits.charAt(i);
            assertFalse(digits, c == digits.charAt(i - 1) && c == digits.charAt(i - 2) && c == digits.charAt(i - 3));
        }
    }
}
