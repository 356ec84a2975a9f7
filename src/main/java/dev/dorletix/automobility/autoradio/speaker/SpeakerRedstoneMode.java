/*
 * Lists the redstone gating modes, maps stored integers back to modes, builds their translation
 * keys and decides playback for a given power state.
 */
package dev.dorletix.automobility.autoradio.speaker;

import java.util.Locale;

/** How redstone power gates speaker playback. */
public enum SpeakerRedstoneMode {
    IGNORE,
    REQUIRE_POWER,
    MUTE_WHEN_POWERED;

    /**
     * Ids are ordinal positions, so reordering the constants changes stored meanings. An
     * out-of-range id such as -1 or 3 falls back to IGNORE.
     */
    public static SpeakerRedstoneMode byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : IGNORE;
    }

    public String translationKey() {
        return "screen.automobility_autoradio.speaker.redstone." + name().toLowerCase(Locale.ROOT);
    }

    public boolean allowsPlayback(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case REQUIRE_POWER -> powered;
            case MUTE_WHEN_POWERED -> !powered;
        };
    }
}
