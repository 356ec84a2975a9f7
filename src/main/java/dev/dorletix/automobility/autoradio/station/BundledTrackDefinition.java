/*
 * Checks one bundled track's id, title, artist, audio resource, duration and credit id on
 * construction, rejecting nulls and storing title and artist stripped.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.Objects;
import java.util.regex.Pattern;

/** Validated declaration of one bundled audio track. */
public record BundledTrackDefinition(
        String id,
        String title,
        String artist,
        String audio,
        double durationSeconds,
        String creditId
) {
    /**
     * Ids and credit ids are 8 to 64 lowercase letters, digits or underscores, and they are not
     * stripped, so surrounding spaces fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{8,64}");
    /**
     * Audio must be namespace:radio/path.ogg; "mymod:radio/song_a.ogg" matches, while
     * "mymod:music/a.ogg" does not.
     */
    private static final Pattern AUDIO = Pattern.compile("[a-z0-9_.-]+:radio/[a-z0-9_./-]+\\.ogg");

    public BundledTrackDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(artist, "artist");
        Objects.requireNonNull(audio, "audio");
        Objects.requireNonNull(creditId, "creditId");
        title = title.strip();
        artist = artist.strip();
        if (!ID.matcher(id).matches()) throw new IllegalArgumentException("invalid bundled track id");
        if (title.isEmpty() || artist.isEmpty()) throw new IllegalArgumentException("bundled tracks require title and artist");
        if (!AUDIO.matcher(audio).matches()) throw new IllegalArgumentException("invalid bundled audio resource");
        // Durations must lie in (0, 3600] seconds, and isFinite rejects NaN and infinities before
        // the range test.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0D || durationSeconds > 3_600.0D) {
            throw new IllegalArgumentException("invalid bundled track duration");
        }
        if (!ID.matcher(creditId).matches()) throw new IllegalArgumentException("invalid audio credit id");
    }
}
