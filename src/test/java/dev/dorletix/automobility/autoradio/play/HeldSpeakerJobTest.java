/*
 * Holds the speaker and checks that its rendered model switches from the item model to the playing
 * block model once client audio reaches PLAYING. The sound must play relative to the listener, and
 * emptying the hand must clear both render and HUD.
 */
package dev.dorletix.automobility.autoradio.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeldSpeakerJobTest {
    /**
     * Prefix of the render line for Alice's main-hand speaker; each assertion appends the expected
     * model id.
     */
    private static final String HELD = "render held Alice main " + RadioPlay.SPEAKER + ": model ";

    @Test
    void aHeldSpeakerPlaysTheRadioAndShowsItsPlayingModel(@TempDir Path dir) throws Exception {
        try (GameHarness game = RadioPlay.start(dir)) {
            assertEquals(List.of(HELD + "automobility_autoradio:item/red_bluetooth_speaker"),
                    game.run("hold " + RadioPlay.SPEAKER, "render"));
            game.run("key F7 tap");
            // Waits on the client audio output itself, because the playing model is expected only
            // once playback has started.
            game.tickUntil(() -> AutomobilityAutoradioClient.audioOutput().state() == RadioAudioOutput.State.PLAYING);
            assertEquals(List.of(HELD + "automobility_autoradio:block/red_bluetooth_speaker_playing"), game.run("render"));
            String sound = game.run("sound").get(0);
            assertTrue(sound.startsWith("sound 0 playing") && sound.contains(" relative "), sound);

            assertEquals(List.of("render none", "hud none"), game.run("hold empty", "render", "hud"));
        }
    }
}
