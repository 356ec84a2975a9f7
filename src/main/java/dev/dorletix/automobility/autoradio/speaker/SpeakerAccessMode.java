package dev.dorletix.automobility.autoradio.speaker;

import java.util.Locale;

/** Who besides the owner may control a placed speaker. */
public enum SpeakerAccessMode {
    /**
     * Stored and sent by ordinal, so reordering these constants changes which mode an id selects.
     */
    PUBLIC,
    PRIVATE,
    TEAM;

    /**
     * Out-of-range ids, including negative ones, fall back to PUBLIC, the default of new speakers.
     */
    public static SpeakerAccessMode byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : PUBLIC;
    }

    public String translationKey() {
        return "screen.automobility_autoradio.speaker.access." + name().toLowerCase(Locale.ROOT);
    }
}
