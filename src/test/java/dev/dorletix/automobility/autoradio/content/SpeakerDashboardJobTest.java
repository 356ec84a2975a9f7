package dev.dorletix.automobility.autoradio.content;

import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeakerDashboardJobTest {
    private static final String UNAVAILABLE = "text \"Settings cannot be changed right now\"";
    private static final String LOCKED = "widget 8 Button \"Apply\" inactive";

    @Test
    void applyAnswersSavedConflictDeniedOrUnavailable(@TempDir Path gameDir) throws Exception {
        try (GameHarness game = new GameHarness(gameDir, "Alice")) {
            BlockPos own = new BlockPos(2, 0, 0);
            assertShows(game.run(SpeakerJobs.SPEAKER, "place 2 0 0", "use 2 0 0", "key F12 tap", "wait 2",
                    "slide 4 0.5", "click 8", "wait 2", "screen"), "text \"Saved\"", "text \"Owner: Alice\"");
            assertEquals(0.5F, SpeakerJobs.speaker(game, own).settings().volume());

            // Changed on the server while the dashboard is open: refused, and the draft shows the new settings.
            SpeakerJobs.setAccess(game, "Alice", own, SpeakerAccessMode.PRIVATE);
            assertShows(game.run("slide 4 0.3", "click 8", "wait 2", "screen"),
                    "text \"Someone else changed the settings; review and apply again\"",
                    "widget 4 Slider \"Volume: 50%\" active value \"0.500\"",
                    "widget 6 Button \"Access: Owner only\" active");
            assertShows(game.run("click 8", "wait 2", "screen"), "text \"Saved\"");
            // A name the box cannot hold leaves the other controls working, and Apply says why.
            assertShows(game.run("type 0 Bad\u0001Name", "slide 4 0.3", "click 8", "wait 2", "type 0", "screen"),
                    "text \"Use at most 32 characters without control characters\"",
                    "widget 4 Slider \"Volume: 30%\" active value \"0.300\"");

            assertShows(game.run("move 20 0 0", "click 8", "wait 2", "screen"), UNAVAILABLE, LOCKED,
                    "widget 0 EditBox \"Speaker name\" inactive value \"\"");
            assertShows(game.run("esc", "move 0.5 0 0.5", "key F12 tap", "wait 2", "screen"), "text \"Off\"",
                    "widget 8 Button \"Apply\" active");
            assertShows(game.run("dimension minecraft:the_nether", "wait 2", "click 8", "wait 2", "screen"),
                    UNAVAILABLE, LOCKED);

            // A game master opens another player's private speaker, loses the rank, then applies.
            game.run("esc", "dimension minecraft:overworld");
            SpeakerJobs.act(game, SpeakerJobs.join(game, "Bob"), SpeakerJobs.SPEAKER, "place -2 0 0", "use -2 0 0");
            SpeakerJobs.setAccess(game, "Bob", new BlockPos(-2, 0, 0), SpeakerAccessMode.PRIVATE);
            assertShows(game.run("op", "use -2 0 0", "key F12 tap", "wait 2", "deop", "click 8", "wait 2", "screen"),
                    "text \"Owner: Bob\"", "text \"You may not change these settings\"", LOCKED);
        }
    }
}
