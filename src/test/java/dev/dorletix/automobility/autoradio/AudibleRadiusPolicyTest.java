/*
 * Checks that AudibleRadiusPolicy accepts only finite radii from 8 to 64 inclusive, and that
 * contains takes a squared distance, counting the exact edge as inside.
 */
package dev.dorletix.automobility.autoradio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AudibleRadiusPolicyTest {
    @Test
    void radiusIsAFiniteEightToSixtyFourAndItsEdgeIsInside() {
        assertTrue(AudibleRadiusPolicy.accepts(8f) && AudibleRadiusPolicy.accepts(64f));
        for (float invalid : new float[] {7.99f, 64.01f, Float.NaN, Float.POSITIVE_INFINITY}) {
            assertFalse(AudibleRadiusPolicy.accepts(invalid), Float.toString(invalid));
        }
        assertTrue(AudibleRadiusPolicy.contains(64.0 * 64.0, 64f));
        // Math.nextUp gives the next double above 4096, so even the smallest overshoot past the
        // edge is outside.
        assertFalse(AudibleRadiusPolicy.contains(Math.nextUp(64.0 * 64.0), 64f));
        assertTrue(AudibleRadiusPolicy.contains(12.5 * 12.5, 12.5f));
    }
}
