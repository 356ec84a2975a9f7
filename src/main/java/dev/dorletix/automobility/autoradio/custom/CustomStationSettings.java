package dev.dorletix.automobility.autoradio.custom;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** What the player can set for the Custom station; stored as JSON beside the custom folder. */
public record CustomStationSettings(
        int schemaVersion,
        String displayName,
        String accentRgb,
        PlaybackMode playbackMode
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    // Declared before DEFAULTS, whose construction already needs it.
    private static final Pattern COLOR = Pattern.compile("[0-9A-F]{6}");
    public static final CustomStationSettings DEFAULTS =
            new CustomStationSettings(CURRENT_SCHEMA_VERSION, "Custom", "9B8BD8", PlaybackMode.SHUFFLE);

    public CustomStationSettings {
        // The screen strips before asking, so a stored name never carries surrounding spaces.
        displayName = Objects.requireNonNull(displayName, "displayName").strip();
        accentRgb = Objects.requireNonNull(accentRgb, "accentRgb").toUpperCase(Locale.ROOT);
        Objects.requireNonNull(playbackMode, "playbackMode");
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported custom station settings schema");
        }
        // Code points, as the screen counts them, so a character outside the BMP counts once.
        if (displayName.isEmpty() || displayName.codePointCount(0, displayName.length()) > 32
                || displayName.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid custom station name");
        }
        if (!COLOR.matcher(accentRgb).matches()) {
            throw new IllegalArgumentException("invalid custom station accent color");
        }
    }

    /** Throws IllegalArgumentException for a blank, too long or control-character name. */
    public CustomStationSettings withDisplayName(String name) {
        return new CustomStationSettings(schemaVersion, name, accentRgb, playbackMode);
    }

    public enum PlaybackMode {
        SHUFFLE,
        IN_ORDER
    }
}
