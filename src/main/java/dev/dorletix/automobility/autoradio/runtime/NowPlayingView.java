package dev.dorletix.automobility.autoradio.runtime;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Immutable presentation state for a transient now-playing card.
 *
 * <p>The card is visible until <code>visibleUntilNanos</code>.</p>
 */
public record NowPlayingView(
        String stationId,
        String stationName,
        Identifier logoTexture,
        int accentArgb,
        String title,
        String artist,
        double progress,
        boolean knownDuration,
        boolean radioOff,
        long visibleFromNanos,
        long visibleUntilNanos
) {
    public NowPlayingView {
        Objects.requireNonNull(stationId, "stationId");
        Objects.requireNonNull(stationName, "stationName");
        Objects.requireNonNull(logoTexture, "logoTexture");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(artist, "artist");
        // Progress is clamped, not rejected; for example, 90 s elapsed on a 60 s track gives 1.5,
        // shown as 1.0.
        progress = Math.clamp(progress, 0.0, 1.0);
        // An equal start and end are allowed and give an empty window.
        if (visibleUntilNanos < visibleFromNanos) {
            throw new IllegalArgumentException("invalid visibility window");
        }
    }

    /** Returns whether the card is still visible at the given time. */
    public boolean visible(long nowNanos) {
        // Only the end of the window is checked.
        return nowNanos < visibleUntilNanos;
    }
}
