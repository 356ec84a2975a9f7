/*
 * Describes one track: its id, title, artist, duration and a supplier that opens its audio stream,
 * plus an optional custom source. The canonical constructor trims the text fields and rejects
 * blank identity or a bad duration, so every instance can be played and displayed.
 */
package dev.dorletix.automobility.autoradio.runtime;

import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.custom.CustomTrack;

import java.util.Objects;

/**
 * Immutable metadata plus a lazy stream source for one playable station entry.
 */
public record RadioTrack(
        String id,
        String title,
        String artist,
        double durationSeconds,
        RadioAudioOutput.StreamSupplier streamSupplier,
        CustomTrack customSource
) {
    /**
     * Shorthand that leaves customSource as null.
     */
    public RadioTrack(String id, String title, String artist, double durationSeconds,
                      RadioAudioOutput.StreamSupplier streamSupplier) {
        this(id, title, artist, durationSeconds, streamSupplier, null);
    }

    public RadioTrack {
        Objects.requireNonNull(id, "id");
        // Trimming happens before the blank check, so a whitespace-only title is rejected; an
        // artist that trims to empty is allowed.
        title = Objects.requireNonNull(title, "title").strip();
        artist = Objects.requireNonNull(artist, "artist").strip();
        Objects.requireNonNull(streamSupplier, "streamSupplier");
        if (id.isBlank() || title.isBlank()) {
            throw new IllegalArgumentException("invalid radio track identity");
        }
        // Accepts durations from 0 to 3600 seconds inclusive; NaN, infinities, -1.0 and 3600.5 are
        // all rejected, while 0.0 is kept to mean unknown.
        if (!Double.isFinite(durationSeconds) || durationSeconds < 0.0 || durationSeconds > 3_600.0) {
            throw new IllegalArgumentException("invalid radio track duration");
        }
    }

    /** A duration of zero means the duration is unknown. */
    public boolean hasKnownDuration() {
        return durationSeconds > 0.0;
    }
}
