/*
 * Drives the game harness through the custom-station screen that F9 opens, using a temporary game
 * folder. It fills the custom folder with two playable audio copies, an empty .wav and a text
 * note, then checks the header widgets, the summary line, the numbered track list and the
 * skipped-file line. It then types and saves a name, flips the play order and reads both back from
 * the saved JSON. Finally it adds a file, refreshes, and reopens the screen to see the name, the
 * order and the longer list all kept.
 */
package dev.dorletix.automobility.autoradio.stations;

import static dev.dorletix.automobility.autoradio.GameHarness.joined;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.GameHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomStationScreenJobTest {
    @Test
    void f9ListsTheFolderAndSavesNameOrderAndRefreshes(@TempDir Path dir) throws Exception {
        // The harness is rooted at dir, so the folder the screen lists and the saved JSON read
        // later both sit under dir's config directory.
        Path custom = Files.createDirectories(dir.resolve("config/automobility_autoradio/custom"));
        Path audio = Path.of(getClass().getResource("/audio").toURI());
        Files.copy(audio.resolve("Test Artist - Tone.wav"), custom.resolve("Test Artist - Tone.wav"));
        Files.copy(audio.resolve("Test Artist - Chime.ogg"), custom.resolve("Test Artist - Chime.ogg"));
        // The zero-byte .wav is expected to be reported as skipped, while notes.txt must not
        // appear at all, so broken audio is named and non-audio files are passed over silently.
        Files.createFile(custom.resolve("Broken - Empty.wav"));
        Files.writeString(custom.resolve("notes.txt"), "not music");
        try (GameHarness game = new GameHarness(dir, "Alice")) {
            List<String> screen = game.run("key F9 tap", "screen");
            // Only the first four lines are compared exactly; Save starts inactive while the name
            // is still the default "Custom", and the order starts as Shuffle.
            assertEquals(List.of("screen CustomStationScreen \"Custom station\"",
                    "widget 0 EditBox \"Station name\" active value \"Custom\"",
                    "widget 1 Button \"Save\" inactive",
                    "widget 2 Button \"Order: Shuffle\" active"), screen.subList(0, 4));
            String text = joined(screen);
            // The empty .wav is not counted: two tracks, and one file per format.
            assertTrue(text.contains("text \"2 tracks · 91.3 KiB · OGG 1 · WAV 1\""), text);
            // Tracks are numbered in title order, Chime before Tone, and the file name's " - " is
            // shown as an em dash between artist and title.
            assertTrue(text.contains("text \"1.  Test Artist — Chime\"\ntext \"2.  Test Artist — Tone\""), text);
            assertTrue(text.contains("text \"Skipped file: Broken - Empty.wav\""), text);
            assertFalse(text.contains("notes.txt"), text);

            // The padded input later shows up as "Road Trip" in both the JSON and the reopened
            // field, so surrounding spaces are trimmed; editing the name turns Save on.
            assertTrue(game.run("type 0   Road Trip ", "screen").contains("widget 1 Button \"Save\" active"));
            game.run("click 1");
            // The save is awaited by ticking until the "Saved" text appears, not checked straight
            // after the click.
            game.tickUntil(() -> game.run("screen").contains("text \"Saved\""));
            game.run("click 2");
            // Clicking the order button switches Shuffle to In order, and the JSON check below
            // shows that this change is written to the file as IN_ORDER.
            game.tickUntil(() -> game.run("screen").contains("widget 2 Button \"Order: In order\" active"));
            String saved = Files.readString(dir.resolve("config/automobility_autoradio/custom-station.json"));
            assertTrue(saved.contains("\"Road Trip\"") && saved.contains("IN_ORDER"), saved);

            // A file added after the screen was built only shows up once the list is refreshed;
            // "Another" sorts ahead of both older titles.
            Files.copy(audio.resolve("Test Artist - Tone.wav"), custom.resolve("Another - Song.wav"));
            // Widget 5 starts the refresh, which is finished when "Track list refreshed" appears.
            game.run("click 5");
            game.tickUntil(() -> game.run("screen").contains("text \"Track list refreshed\""));
            // Closing with esc and reopening with F9 shows the screen rebuilt from the saved
            // settings and the refreshed folder.
            text = joined(game.run("esc", "key F9 tap", "screen"));
            assertTrue(text.contains("widget 0 EditBox \"Station name\" active value \"Road Trip\""), text);
            assertTrue(text.contains("widget 2 Button \"Order: In order\" active"), text);
            // The trailing newline pins this as the whole summary line; the total grows by about
            // 86.2 KiB (177.5 − 91.3), the second copy of Tone.wav, and the WAV count goes from 1
            // to 2.
            assertTrue(text.contains("text \"3 tracks · 177.5 KiB · OGG 1 · WAV 2\"\n"), text);
            assertTrue(text.contains("text \"1.  Another — Song\""), text);
        }
    }
}
