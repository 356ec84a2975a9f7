package dev.dorletix.automobility.autoradio.runtime;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Immutable station displayed by user interfaces and eligible for playback.
 */
public record RadioStation(
        String id,
        String displayName,
        String genreTranslationKey,
        int accentArgb,
        Identifier logoTexture,
        Source source,
        PlaybackMode playbackMode,
        List<RadioTrack> tracks
) {
    public RadioStation {
        Objects.requireNonNull(id, "id");
        // Stripped before the blank check, so a whitespace-only name is rejected.
        displayName = Objects.requireNonNull(displayName, "displayName").strip();
        Objects.requireNonNull(genreTranslationKey, "genreTranslationKey");
        Objects.requireNonNull(logoTexture, "logoTexture");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(playbackMode, "playbackMode");
        // An empty track list is valid; such a station is simply not playable.
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        // The id is checked for blankness but not stripped, so surrounding spaces stay part of it.
        if (id.isBlank() || displayName.isBlank()) {
            throw new IllegalArgumentException("invalid runtime station");
        }
    }

    public boolean playable() {
        return !tracks.isEmpty();
    }

    /** Where the station comes from. */
    public enum Source {
        /** A station packaged with the mod. */
        BUNDLED,
        /** A custom station. */
        CUSTOM
    }

    /** How the station's tracks are ordered during playback. */
    public enum PlaybackMode {
        SHUFFLE,
        IN_ORDER
    }
}
