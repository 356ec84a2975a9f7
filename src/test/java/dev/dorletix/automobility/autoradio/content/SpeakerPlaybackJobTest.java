/*
 * Alice places a speaker, opens its dashboard with F12, switches it to the custom station built
 * from the two copied tracks and starts it. In order, the test then checks the playing glow in the
 * client render, the block's status and comparator output, where the sound sits when she walks
 * away, and what pausing leaves behind. Each game.run call executes script lines and returns the
 * lines they print, which assertShows or assertEquals then check.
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

class SpeakerPlaybackJobTest {
    /**
     * Only a prefix is held here: the render line for the speaker at 0 0 3 drawn with the playing
     * upper texture, matched with startsWith.
     */
    private static final String GLOW = "render block 0 0 3 automobility_autoradio:red_bluetooth_speaker: geometry "
            + "entity_translucent(automobility_autoradio:textures/block/party_speaker_rgb_upper_playing.png) vertices 4";

    @Test
    void customStationPlaysOnThePlacedSpeakerWithGlowAndFullComparator(@TempDir Path gameDir) throws Exception {
        SpeakerJobs.addCustomTracks(gameDir);
        try (GameHarness game = new GameHarness(gameDir, "Alice")) {
            BlockPos pos = new BlockPos(0, 0, 3);
            // click 1 sets the station to Custom and click 2 starts it, so button 2 now offers
            // Pause.
            assertShows(game.run(SpeakerJobs.SPEAKER, "place 0 0 3", "use 0 0 3", "key F12 tap", "wait 2", "click 1",
                    "click 2", "wait 2", "screen"), "widget 1 Button \"Station: Custom\" active",
                    "widget 2 Button \"Pause\" active");
            // The glow follows the audio level, so it shows while a track sounds, not in the gap between tracks.
            game.tickUntil(() -> game.run("render").stream().anyMatch(line -> line.startsWith(GLOW)));
            assertTrue(seen(game, pos).endsWith("status=playing]"));
            // Full strength 15 while playing; after pausing it drops to 1 in the ready state, and
            // the helper would give -1 for a block without analog output.
            assertEquals(15, comparator(game, pos));
            // Out of control range, the speaker fades out where it stands, not in the player's ears.
            List<String> away = game.run("move 20 0 3", "sound", "wait 1", "sound", "wait 1", "sound",
                    "wait 1", "sound");
            // Far away, the speaker's sound must still be playing and never be listed as relative,
            // so it stays placed at the block rather than following the listener.
            assertTrue(away.stream().anyMatch(line -> line.startsWith("sound 0 playing"))
                    && away.stream().noneMatch(line -> line.contains(" relative ")), () -> GameHarness.joined(away));
            game.run("move 0 0 0", "wait 3");

            assertShows(game.run("click 2", "wait 2", "screen"), "widget 2 Button \"Play\" active");
            // The client world catches up over ticks, so the test waits for the status to leave
            // playing before asserting it is ready.
            game.tickUntil(() -> !seen(game, pos).endsWith("status=playing]"));
            assertTrue(seen(game, pos).endsWith("status=ready]"));
            assertEquals(1, comparator(game, pos));
            // Two ticks later no sound remains and the block renders nothing extra.
            assertEquals(List.of("sound none", "render block 0 0 3 automobility_autoradio:red_bluetooth_speaker: nothing"),
                    game.run("wait 2", "sound", "render"));
            // Playing one's own file asks nobody's consent.
            assertEquals(List.of("screen none"), game.run("esc", "wait 2", "screen"));
        }
    }
}
