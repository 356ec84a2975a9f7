package dev.dorletix.automobility.autoradio;

import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

/** The audible range rule shared by emitter states, their recipients and spatial outputs. */
public final class AudibleRadiusPolicy {
    private AudibleRadiusPolicy() {
    }

    /**
     * The speaker settings' bounds, 8 to 64 blocks; the stopped state's default of 64 sits at the
     * top. isFinite rejects NaN, which would pass both comparisons.
     */
    public static boolean accepts(float radius) {
        return Float.isFinite(radius)
                && radius >= SpeakerSettings.MIN_RADIUS_BLOCKS
                && radius <= SpeakerSettings.MAX_RADIUS_BLOCKS;
    }

    /** Squared in double so the edge is inclusive and exact for whole-block radii. */
    public static boolean contains(double distanceSquared, float radius) {
        double blocks = radius;
        return distanceSquared <= blocks * blocks;
    }
}
