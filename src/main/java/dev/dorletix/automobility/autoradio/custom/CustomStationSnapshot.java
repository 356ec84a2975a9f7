package dev.dorletix.automobility.autoradio.custom;

import java.util.List;
import java.util.Objects;

/** One scan of the custom folder: the settings, the playable tracks and what was skipped. */
public record CustomStationSnapshot(
        CustomStationSettings settings,
        List<CustomTrack> tracks,
        List<Diagnostic> diagnostics
) {
    public CustomStationSnapshot {
        Objects.requireNonNull(settings, "settings");
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    /** A blank file name marks a problem with the folder or the settings rather than one file. */
    public record Diagnostic(Severity severity, String fileName, String message) {
        public Diagnostic {
            Objects.requireNonNull(severity, "severity");
            Objects.requireNonNull(fileName, "fileName");
            message = Objects.requireNonNull(message, "message").strip();
            if (message.isEmpty()) {
                throw new IllegalArgumentException("custom station diagnostic needs a message");
            }
        }
    }

    /** Ordered by weight: the screen shows the highest ordinal and hides INFO. */
    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }
}
