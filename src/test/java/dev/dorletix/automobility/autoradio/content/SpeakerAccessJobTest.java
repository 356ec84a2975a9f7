/*
 * Runs an access scenario through the full harness. Alice is the harness's own client, and Bob is
 * a second player from SpeakerJobs. Bob places and uses the speaker at 2 0 0 and so becomes its
 * owner. The test then changes access with setAccess and checks what Alice gets on use and on the
 * F12 screen. The stages share one speaker and run in order, so each one depends on the access
 * left by the stage before.
 */
package dev.dorletix.automobility.autoradio.content;

import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.assertShows;
import static dev.dorletix.automobility.autoradio.content.SpeakerJobs.setAccess;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeakerAccessJobTest {
    /**
     * The overlay message shown on use when allowed.
     */
    private static final List<String> CONNECTED = List.of("[overlay] Speaker connected. Press F7 to choose a station");
    /**
     * The overlay message shown on use when refused.
     */
    private static final List<String> REFUSED = List.of("[overlay] You may not use this speaker");
    /**
     * Shown on the screen to a player who may control but not manage.
     */
    private static final String GUEST_HINT = "text \"Only the owner can change name, range and access\"";

    @Test
    void ownerAccessModeTeamAndGameMasterDecideWhoUsesTheSpeaker(@TempDir Path gameDir) throws Exception {
        try (GameHarness game = new GameHarness(gameDir, "Alice")) {
            BlockPos pos = new BlockPos(2, 0, 0);
            BarePlayer bob = SpeakerJobs.join(game, "Bob");
            SpeakerJobs.act(game, bob, SpeakerJobs.SPEAKER, "place 2 0 0", "use 2 0 0");

            assertEquals(CONNECTED, game.run("use 2 0 0", "wait 2"));
            // As a guest, Alice can still move the volume slider to 0.4 and apply it, while the
            // name, range and access widgets stay inactive.
            assertShows(game.run("key F12 tap", "wait 2", "slide 4 0.4", "click 8", "wait 2", "screen"),
                    "text \"Owner: Bob\"", "text \"Saved\"", "widget 0 EditBox \"Speaker name\" inactive value \"\"",
                    "widget 5 Slider \"Range: 32 blocks\" inactive value \"0.429\"",
                    "widget 6 Button \"Access: Everyone\" inactive", "widget 8 Button \"Apply\" active");
            assertShows(game.run("esc", "key F12 tap", "wait 2", "screen"), GUEST_HINT);
            assertEquals(0.4F, SpeakerJobs.speaker(game, pos).settings().volume());

            setAccess(game, "Bob", pos, SpeakerAccessMode.PRIVATE);
            // Under private access Alice's use is refused, and F12 opens no screen.
            assertEquals(REFUSED, game.run("esc", "use 2 0 0", "wait 2"));
            assertEquals(List.of("screen none"), game.run("key F12 tap", "wait 2", "screen"));
            // As an operator she may use and manage, so the name box is active and the guest hint
            // is gone.
            assertEquals(CONNECTED, game.run("op", "use 2 0 0", "wait 2"));
            List<String> manager = game.run("key F12 tap", "wait 2", "screen");
            assertShows(manager, "text \"Owner: Bob\"", "widget 0 EditBox \"Speaker name\" active value \"\"");
            assertFalse(manager.contains(GUEST_HINT));
            assertEquals(REFUSED, game.run("esc", "deop", "use 2 0 0", "wait 2"));

            setAccess(game, "Bob", pos, SpeakerAccessMode.TEAM);
            // With team access, Bob and Alice both on red may use the speaker, and Alice on blue
            // is refused.
            SpeakerJobs.act(game, bob, "team red");
            assertEquals(CONNECTED, game.run("team red", "use 2 0 0", "wait 2"));
            assertEquals(REFUSED, game.run("team blue", "use 2 0 0", "wait 2"));
            // With the owner gone, the team is looked up by the owner's stored name.
            bob.close();
            // Two ticks give the server time to handle Bob's leaving before the next use.
            game.ticks(2);
            assertEquals(CONNECTED, game.run("team red", "use 2 0 0", "wait 2"));
        }
    }
}
