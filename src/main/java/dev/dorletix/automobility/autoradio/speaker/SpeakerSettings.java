/*
 * Holds a speaker's name, volume, hearing radius, access and redstone modes, and station id, and
 * checks every value in the compact constructor, so no instance exists outside the limits. Names
 * and station ids pass through the public normalizers, which callers can also use to check input
 * before building a record.
 */
package dev.dorletix.automobility.autoradio.speaker;

import java.util.Objects;

/** Immutable, bounded speaker configuration. */
public record SpeakerSettings(String displayName, float volume, int audibleRadiusBlocks,
                              SpeakerAccessMode accessMode, SpeakerRedstoneMode redstoneMode, String stationId) {
    public static final int MAX_NAME_CODEPOINTS = 32;
    public static final int MAX_STATION_ID_LENGTH = 64;
    public static final float DEFAULT_VOLUME = 0.82F;
    public static final int DEFAULT_RADIUS_BLOCKS = 32;
    public static final int MIN_RADIUS_BLOCKS = 8;
    public static final int MAX_RADIUS_BLOCKS = 64;

    public SpeakerSettings {
        // The fields are reassigned, so the stored name and station are already stripped and a
        // null becomes an empty string.
        displayName = normalizeName(displayName);
        stationId = normalizeStation(stationId);
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(redstoneMode, "redstoneMode");
        // The isFinite test rejects NaN, which would otherwise pass both comparisons. Volume may
        // be anywhere from 0 to 1 inclusive.
        if (!Float.isFinite(volume) || volume < 0.0F || volume > 1.0F) {
            throw new IllegalArgumentException("speaker volume outside policy");
        }
        // The radius may be anywhere from 8 to 64 blocks inclusive.
        if (audibleRadiusBlocks < MIN_RADIUS_BLOCKS || audibleRadiusBlocks > MAX_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("speaker radius outside policy");
        }
    }

    /**
     * The defaults are an empty name and an empty station id, with volume 0.82 and a radius of 32.
     */
    public static SpeakerSettings defaults() {
        return new SpeakerSettings("", DEFAULT_VOLUME, DEFAULT_RADIUS_BLOCKS,
                SpeakerAccessMode.PUBLIC, SpeakerRedstoneMode.IGNORE, "");
    }

    /** Strips whitespace, then rejects oversized names or names containing control characters. */
    public static String normalizeName(String value) {
        String normalized = Objects.requireNonNullElse(value, "").strip();
        // The length is counted in code points, not chars, so 32 emoji still pass even though each
        // takes two chars.
        int length = normalized.codePointCount(0, normalized.length());
        if (length > MAX_NAME_CODEPOINTS || normalized.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid speaker name");
        }
        return normalized;
    }

    /** Strips whitespace, then rejects overlong station ids or ids containing control characters. */
    public static String normalizeStation(String value) {
        String normalized = Objects.requireNonNullElse(value, "").strip();
        // Unlike the name, the station id's length counts UTF-16 chars, so the 64 limit applies to
        // the raw string length.
        if (normalized.length() > MAX_STATION_ID_LENGTH
                || normalized.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid speaker station");
        }
        return normalized;
    }
}
