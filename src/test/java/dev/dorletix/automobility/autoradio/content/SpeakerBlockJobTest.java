/*
 * Takes a placed speaker through redstone modes and two moves with the harness client. Custom
 * tracks are added to the game directory before the harness starts. The block is read through its
 * state string (facing, enabled, status) and its comparator output, and the settings screen
 * through its widget lines. The speaker moves from east to south to west by break and place. After
 * each move the test checks that name, station and redstone mode stayed with it and that power
 * still gates it.
 */
package dev.dorletix.automobility.autoradio.content;

import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.assertShows;
import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.comparator;
import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorletix.automobility.autoradio.GameHarness;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeakerBlockJobTest {
    private static final String RED = "automobility_autoradio:red_bluetooth_speaker";

    @Test
    void placedSpeakerConnectsFollowsRedstoneAndKeepsItsSettingsWhenMoved(@TempDir Path gameDir) throws Exception {
        SpeakerJobs.addCustomTracks(gameDir);
        try (GameHarness game = new GameHarness(gameDir, "Alice")) {
            BlockPos east = new BlockPos(3, 0, 0);
            assertEquals(List.of("[overlay] Speaker connected. Press F7 to choose a station"),
                    game.run(SpeakerJobs.SPEAKER, "place 3 0 0", "use 3 0 0", "wait 2"));
            // A new speaker is enabled and off, with comparator 0.
            assertEquals(RED + "[facing=west,enabled=true,status=off]", seen(game, east));
            assertEquals(0, comparator(game, east));

            // Names it Porch, clicks the station, cycles redstone once to Play when powered and
            // applies; with no power it shows muted.
            assertShows(game.run("key F12 tap", "wait 2", "type 0 Porch", "click 1", "click 7", "click 8", "wait 2",
                    "screen"), "text \"Saved\"", "widget 7 Button \"Redstone: Play when powered\" active",
                    "text \"Muted by redstone\"");
            assertTrue(seen(game, east).contains("enabled=false"));
            // Power flips ENABLED at once; a second click on widget 7 switches to Mute when
            // powered, which reverses which power state mutes.
            game.run("power 3 0 0 on");
            assertTrue(seen(game, east).contains("enabled=true"));
            assertShows(game.run("click 7", "click 8", "wait 2", "screen"),
                    "widget 7 Button \"Redstone: Mute when powered\" active");
            assertTrue(seen(game, east).contains("enabled=false"));
            game.run("power 3 0 0 off");
            assertTrue(seen(game, east).contains("enabled=true"));

            BlockPos south = new BlockPos(0, 0, 3);
            // Broken and placed again at 0 0 3 with power on: the item kept Mute when powered, so
            // use reports the speaker muted.
            assertEquals(List.of("[overlay] This speaker is muted by redstone"), game.run("esc", "break 3 0 0",
                    "place 0 0 3", "power 0 0 3 on", "use 0 0 3", "wait 2"));
            // Disabled but ready, with comparator 1: the station came along and is not playing.
            assertEquals(RED + "[facing=north,enabled=false,status=ready]", seen(game, south));
            assertEquals(1, comparator(game, south));
            // The screen confirms that name, Custom station and redstone mode moved with the
            // block.
            assertShows(game.run("power 0 0 3 off", "key F12 tap", "wait 2", "screen"),
                    "widget 0 EditBox \"Speaker name\" active value \"Porch\"",
                    "widget 1 Button \"Station: Custom\" active",
                    "widget 7 Button \"Redstone: Mute when powered\" active", "text \"Ready\"");

            // Placed away from power, a speaker that plays only when powered is muted from the start.
            BlockPos west = new BlockPos(-3, 0, 0);
            // Two clicks cycle from Mute when powered round to Play when powered, and the change
            // is applied before the break.
            game.run("click 7", "click 7", "click 8", "wait 2", "esc", "break 0 0 3");
            assertEquals(List.of("[overlay] This speaker is muted by redstone"),
                    game.run("place -3 0 0", "use -3 0 0", "wait 2"));
            assertEquals(RED + "[facing=east,enabled=false,status=ready]", seen(game, west));
            // While muted by redstone, F7 starts no sound.
            assertEquals(List.of("sound none"), game.run("key F7 tap", "wait 5", "sound"));
            // Powering enables it again, and name, station and mode are unchanged.
            assertShows(game.run("power -3 0 0 on", "key F12 tap", "wait 2", "screen"),
                    "widget 0 EditBox \"Speaker name\" active value \"Porch\"",
                    "widget 1 Button \"Station: Custom\" active",
                    "widget 7 Button \"Redstone: Play when powered\" active", "text \"Ready\"");
        }
    }
}
