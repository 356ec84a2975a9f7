/*
 * Checks a station's id, display name, genre key, accent colour, logo resource and track target on
 * construction, storing the colour in uppercase. The source decides editability: CUSTOM_FOLDER
 * stations must declare 0 tracks, and BUNDLED stations must declare exactly 10.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** One validated station entry of a catalog. */
public record StationDefinition(
        String id,
        String displayName,
        String genreTranslationKey,
        String accentRgb,
        String logo,
        Source source,
        int releaseTrackTarget
) {
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");
    private static final Pattern TRANSLATION_KEY = Pattern.compile("[a-z0-9_.-]{1,160}");
    /**
     * A resource is namespace:path, for example "mod:textures/logo.png".
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The colour is six hex digits with no leading '#'.
     */
    private static final Pattern COLOR = Pattern.compile("[0-9A-F]{6}");

    public StationDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(genreTranslationKey, "genreTranslationKey");
        Objects.requireNonNull(accentRgb, "accentRgb");
        Objects.requireNonNull(logo, "logo");
        Objects.requireNonNull(source, "source");
        // Uppercasing runs before matching, so "ff8800" is accepted and stored as "FF8800".
        accentRgb = accentRgb.toUpperCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) throw new IllegalArgumentException("invalid station id: " + id);
        // The name is not stripped. Its 48 limit counts UTF-16 chars, and isBlank also rejects
        // whitespace-only names.
        if (displayName.isBlank() || displayName.length() > 48
                || displayName.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid station display name");
        }
        if (!TRANSLATION_KEY.matcher(genreTranslationKey).matches()) {
            throw new IllegalArgumentException("invalid station translation key");
        }
        if (!COLOR.matcher(accentRgb).matches()) throw new IllegalArgumentException("invalid station accent color");
        if (!RESOURCE.matcher(logo).matches()) throw new IllegalArgumentException("invalid station logo resource");
        // A bundled station's target of 10 matches the count that
        // BundledStationTracks.releaseReady waits for.
        if (source == Source.BUNDLED && releaseTrackTarget != 10) {
            throw new IllegalArgumentException("bundled stations require exactly ten tracks");
        }
        if (source == Source.CUSTOM_FOLDER && releaseTrackTarget != 0) {
            throw new IllegalArgumentException("custom station cannot declare bundled tracks");
        }
    }

    public boolean editable() {
        return source == Source.CUSTOM_FOLDER;
    }

    public enum Source { BUNDLED, CUSTOM_FOLDER }
}
