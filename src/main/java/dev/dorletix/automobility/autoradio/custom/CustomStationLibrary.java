package dev.dorletix.automobility.autoradio.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot.Diagnostic;
import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot.Severity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * The player's own music: the <code>custom</code> folder in the config root and the settings file
 * beside it. Scans and saves run on one worker, so they apply in the order they were asked for.
 */
public final class CustomStationLibrary implements AutoCloseable {
    /** The same 64 MiB cap that sharing applies, so every listed track can also be shared. */
    private static final long MAX_TRACK_BYTES = 64L * 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path root;
    private final Path settingsFile;
    private final ExecutorService worker;
    private volatile CustomStationSnapshot snapshot;

    /** Scans once on the calling thread, so the radio has the tracks from the start. */
    public CustomStationLibrary(Path configRoot) {
        Objects.requireNonNull(configRoot, "configRoot");
        root = configRoot.resolve("custom");
        settingsFile = configRoot.resolve("custom-station.json");
        worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Automobility Autoradio custom library");
            thread.setDaemon(true);
            return thread;
        });
        snapshot = scan(null);
    }

    /** The custom folder, which the screen opens for the player. */
    public Path root() {
        return root;
    }

    /** A new object after every scan, so readers can notice a change by identity. */
    public CustomStationSnapshot snapshot() {
        return snapshot;
    }

    public void requestRefresh() {
        worker.execute(() -> snapshot = scan(null));
    }

    /** Completes with the snapshot holding the saved settings, or fails when they could not be written. */
    public CompletableFuture<CustomStationSnapshot> requestSaveSettings(CustomStationSettings settings) {
        Objects.requireNonNull(settings, "settings");
        return CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(settingsFile.getParent());
                Files.writeString(settingsFile, GSON.toJson(settings), StandardCharsets.UTF_8);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            CustomStationSnapshot saved = scan(settings);
            snapshot = saved;
            return saved;
        }, worker);
    }

    /** Passing settings skips reading the file, for a save that has just written them. */
    private CustomStationSnapshot scan(CustomStationSettings known) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        CustomStationSettings settings = known != null ? known : loadSettings(diagnostics);
        List<CustomTrack> tracks = new ArrayList<>();
        List<Path> entries;
        try {
            Files.createDirectories(root);
            try (Stream<Path> listed = Files.list(root)) {
                // Case-insensitive first, as a file manager shows them; exact order breaks ties.
                entries = listed.sorted(Comparator.comparing((Path path) -> path.getFileName().toString(),
                        String.CASE_INSENSITIVE_ORDER).thenComparing(path -> path.getFileName().toString())).toList();
            }
        } catch (IOException | UncheckedIOException failure) {
            diagnostics.add(new Diagnostic(Severity.ERROR, "", "custom folder unreadable: " + failure.getMessage()));
            return new CustomStationSnapshot(settings, tracks, diagnostics);
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            try {
                CustomTrack track = readTrack(entry, name, diagnostics);
                if (track != null) {
                    tracks.add(track);
                }
            } catch (IOException failure) {
                diagnostics.add(new Diagnostic(Severity.ERROR, name, "unreadable: " + failure.getMessage()));
            }
        }
        return new CustomStationSnapshot(settings, tracks, diagnostics);
    }

    /** Null, with a diagnostic added, when the entry is not a playable track. */
    private static CustomTrack readTrack(Path path, String name, List<Diagnostic> diagnostics) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        CustomTrack.Format format = lower.endsWith(".ogg") ? CustomTrack.Format.OGG
                : lower.endsWith(".wav") ? CustomTrack.Format.WAV : null;
        if (format == null) {
            // Covers, notes and folders may sit beside the music; they are noted but not shown.
            return skip(diagnostics, Severity.INFO, name, "not an .ogg or .wav file");
        }
        // Links are not followed, so the folder cannot pull in files from elsewhere.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            return skip(diagnostics, Severity.WARNING, name, "not a regular file");
        }
        if (!Files.isReadable(path)) {
            return skip(diagnostics, Severity.ERROR, name, "not readable");
        }
        if (attributes.size() <= 0L || attributes.size() > MAX_TRACK_BYTES) {
            return skip(diagnostics, Severity.WARNING, name, "empty or larger than 64 MiB");
        }
        // "Artist - Title.ogg" names both; any other name is the title alone.
        String base = name.substring(0, name.length() - 4);
        String artist = "";
        String title = base.strip();
        int dash = base.indexOf(" - ");
        if (dash >= 0 && !base.substring(0, dash).isBlank() && !base.substring(dash + 3).isBlank()) {
            artist = base.substring(0, dash);
            title = base.substring(dash + 3);
        }
        if (title.isBlank()) {
            return skip(diagnostics, Severity.WARNING, name, "file name gives no title");
        }
        return new CustomTrack(path, attributes.size(), title, artist, format);
    }

    private static CustomTrack skip(List<Diagnostic> diagnostics, Severity severity, String name, String message) {
        diagnostics.add(new Diagnostic(severity, name, message));
        return null;
    }

    /** A missing file means defaults; a broken one means defaults plus a general diagnostic. */
    private CustomStationSettings loadSettings(List<Diagnostic> diagnostics) {
        try {
            CustomStationSettings loaded = GSON.fromJson(
                    Files.readString(settingsFile, StandardCharsets.UTF_8), CustomStationSettings.class);
            return Objects.requireNonNull(loaded, "custom station settings decoded to null");
        } catch (NoSuchFileException missing) {
            return CustomStationSettings.DEFAULTS;
        } catch (IOException | RuntimeException failure) {
            // Gson reports a record constructor's rejection as a RuntimeException too.
            diagnostics.add(new Diagnostic(Severity.WARNING, "", "custom station settings ignored: " + failure));
            return CustomStationSettings.DEFAULTS;
        }
    }

    @Override
    public void close() {
        // Queued work still finishes; the worker is a daemon, so it never holds the game open.
        worker.shutdown();
    }
}
