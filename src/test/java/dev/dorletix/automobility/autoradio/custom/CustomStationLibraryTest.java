/*
 * Exercises CustomStationLibrary on a fresh temporary config directory. A scan turns config/custom
 * into sorted tracks plus per-file diagnostics, and broken settings or a broken folder fall back
 * to defaults with general diagnostics. requestSaveSettings replaces the snapshot and persists for
 * a new library, and withDisplayName trims and checks names. Every library is opened in
 * try-with-resources, so it is closed before the next one reads the same directory.
 */
package dev.dorletix.automobility.autoradio.custom;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot.Diagnostic;
import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot.Severity;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomStationLibraryTest {
    /**
     * The accent is lowercase here, yet withDisplayName's expected result shows ABCDEF, so accents
     * are held in uppercase.
     */
    private static final CustomStationSettings MINE =
            new CustomStationSettings(1, "Mine", "abcdef", CustomStationSettings.PlaybackMode.IN_ORDER);

    @TempDir
    Path config;

    /**
     * Creates custom/ on first use and writes a zero-filled file of the given size, returning its
     * path.
     */
    private Path file(String name, int bytes) throws Exception {
        return Files.write(Files.createDirectories(config.resolve("custom")).resolve(name), new byte[bytes]);
    }

    @Test
    void scanTakesSortedAudioFilesAndNotesTheRest() throws Exception {
        for (String name : List.of("b - Second.wav", "A Band - First Song.OGG", "Cool Tune.ogg", " - Lone.ogg", "cover.png")) {
            file(name, 4);
        }
        // link.ogg is a symbolic link to the one-byte x.txt, and empty.ogg has zero bytes.
        Files.createSymbolicLink(file("empty.ogg", 0).resolveSibling("link.ogg"), file("x.txt", 1));
        Files.createDirectories(config.resolve("custom/folder.wav"));
        try (RandomAccessFile big = new RandomAccessFile(file("big.ogg", 0).toFile(), "rw")) {
            // A sparse file one byte over the limit: 67,108,864 + 1 bytes.
            big.setLength(64L * 1024 * 1024 + 1);
        }

        try (CustomStationLibrary library = new CustomStationLibrary(config)) {
            CustomStationSnapshot snapshot = library.snapshot();
            assertEquals(CustomStationSettings.DEFAULTS, snapshot.settings());
            // The order is case-insensitive: "b - Second" comes before "Cool Tune", although
            // strict code-point order would put uppercase C first, and the leading space sorts " -
            // Lone.ogg" first. Text before " - " becomes the artist, and a name without it gets an
            // empty artist. " - Lone" keeps "- Lone" as its title, and the format is the
            // upper-cased extension.
            assertEquals(List.of(" - Lone.ogg|- Lone||OGG", "A Band - First Song.OGG|First Song|A Band|OGG",
                            "b - Second.wav|Second|b|WAV", "Cool Tune.ogg|Cool Tune||OGG"),
                    snapshot.tracks().stream().map(track -> track.path().getFileName() + "|" + track.title() + "|"
                            + track.artist() + "|" + track.format()).toList());
            // Diagnostics are sorted by file name. Empty and oversized files share one warning,
            // symbolic links and folders are not regular files, and other extensions are only
            // INFO.
            assertEquals(List.of(new Diagnostic(Severity.WARNING, "big.ogg", "empty or larger than 64 MiB"),
                            new Diagnostic(Severity.INFO, "cover.png", "not an .ogg or .wav file"),
                            new Diagnostic(Severity.WARNING, "empty.ogg", "empty or larger than 64 MiB"),
                            new Diagnostic(Severity.WARNING, "folder.wav", "not a regular file"),
                            new Diagnostic(Severity.WARNING, "link.ogg", "not a regular file"),
                            new Diagnostic(Severity.INFO, "x.txt", "not an .ogg or .wav file")),
                    snapshot.diagnostics());
        }
    }

    @Test
    void brokenSettingsOrFolderBecomeGeneralDiagnostics() throws Exception {
        Files.writeString(config.resolve("custom-station.json"),
                "{\"schemaVersion\":1,\"displayName\":\"X\",\"accentRgb\":\"zz\",\"playbackMode\":\"SHUFFLE\"}");
        // A plain file where the folder should be gives an ERROR. Messages are compared only up to
        // their first colon, so each must contain one, and general diagnostics carry an empty file
        // name.
        Files.writeString(config.resolve("custom"), "not a folder");
        try (CustomStationLibrary library = new CustomStationLibrary(config)) {
            assertEquals(CustomStationSettings.DEFAULTS, library.snapshot().settings());
            assertEquals(List.of("WARNING||custom station settings ignored", "ERROR||custom folder unreadable"),
                    library.snapshot().diagnostics().stream().map(d -> d.severity() + "|" + d.fileName() + "|"
                            + d.message().substring(0, d.message().indexOf(':'))).toList());
        }
    }

    @Test
    void savedSettingsPersistAndAWriteFailureFailsTheRequest() throws Exception {
        file("Song.wav", 4);
        try (CustomStationLibrary library = new CustomStationLibrary(config)) {
            CustomStationSnapshot saved = library.requestSaveSettings(MINE).join();
            // The completed future's snapshot is the very object the library now serves.
            assertSame(saved, library.snapshot());
            assertEquals(List.of(MINE, 1), List.of(saved.settings(), saved.tracks().size()));
        }
        try (CustomStationLibrary reloaded = new CustomStationLibrary(config)) {
            assertEquals(MINE, reloaded.snapshot().settings());
            assertTrue(reloaded.snapshot().diagnostics().isEmpty());
            Files.delete(config.resolve("custom-station.json"));
            // A directory in place of the settings file makes the save's write fail.
            Files.createDirectories(config.resolve("custom-station.json"));
            CustomStationSnapshot before = reloaded.snapshot();
            CompletionException failure = assertThrows(CompletionException.class,
                    () -> reloaded.requestSaveSettings(CustomStationSettings.DEFAULTS).join());
            // join throws CompletionException wrapping UncheckedIOException, and the earlier
            // snapshot stays in place.
            assertInstanceOf(UncheckedIOException.class, failure.getCause());
            assertSame(before, reloaded.snapshot());
        }
    }

    @Test
    void withDisplayNameKeepsTheRestAndValidatesTheName() {
        assertEquals(new CustomStationSettings(1, "New", "ABCDEF", CustomStationSettings.PlaybackMode.IN_ORDER),
                MINE.withDisplayName("  New "));
        // Each emoji is two UTF-16 chars, so 32 of them give length 64 and are accepted: the 32
        // limit counts code points, and 33 emoji fail below.
        assertEquals(64, MINE.withDisplayName("\uD83C\uDFB5".repeat(32)).displayName().length());
        for (String invalid : List.of("   ", "x".repeat(33), "\uD83C\uDFB5".repeat(33), "a\nb")) {
            assertThrows(IllegalArgumentException.class, () -> MINE.withDisplayName(invalid), invalid);
        }
    }
}
