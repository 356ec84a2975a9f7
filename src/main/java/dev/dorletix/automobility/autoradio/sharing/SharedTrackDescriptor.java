package dev.dorletix.automobility.autoradio.sharing;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Identity and metadata of one shared Custom track, as announced before its bytes move. */
public record SharedTrackDescriptor(
        String sha256, long sizeBytes, SharedAudioFormat format, String title, String artist,
        long durationMillis) {
    private static final Pattern HASH = Pattern.compile("[0-9a-fA-F]{64}");

    /**
     * The hash is stored lower-case because playback states compare it case-sensitively with the
     * track id. The text limits are the packet codecs' 512 and 384; the duration limit is the
     * control payload's hour.
     */
    public SharedTrackDescriptor {
        if (sha256 == null || !HASH.matcher(sha256).matches()) {
            throw new IllegalArgumentException("invalid shared track hash");
        }
        sha256 = sha256.toLowerCase(Locale.ROOT);
        Objects.requireNonNull(format, "format");
        title = Objects.requireNonNull(title, "title").strip();
        artist = Objects.requireNonNull(artist, "artist").strip();
        if (sizeBytes <= 0L) throw new IllegalArgumentException("shared track size outside policy");
        if (title.isEmpty() || title.length() > 512 || artist.length() > 384) {
            throw new IllegalArgumentException("shared track text outside policy");
        }
        if (durationMillis <= 0L || durationMillis > 3_600_000L) {
            throw new IllegalArgumentException("shared track duration outside policy");
        }
    }
}
