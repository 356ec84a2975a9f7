package dev.dorletix.automobility.autoradio.custom;

import java.nio.file.Path;
import java.util.Objects;

/** One audio file found in the custom folder, with the size seen when the folder was scanned. */
public record CustomTrack(Path path, long sizeBytes, String title, String artist, Format format) {
    public CustomTrack {
        Objects.requireNonNull(path, "path");
        // Stripped like RadioTrack stores them; only the title must be non-blank.
        title = Objects.requireNonNull(title, "title").strip();
        artist = Objects.requireNonNull(artist, "artist").strip();
        Objects.requireNonNull(format, "format");
        // An empty file can be neither decoded nor hashed for sharing.
        if (sizeBytes <= 0L || title.isEmpty()) {
            throw new IllegalArgumentException("invalid custom track");
        }
    }

    /** The file formats the custom folder accepts, named by their extension. */
    public enum Format {
        OGG,
        WAV
    }
}
