/*
 * Bob, a bare-connection player, plays a custom WAV from the test resources. The server asks for
 * it from offset 0 and stores the upload under its sha256, and Alice's client then shows a consent
 * screen. Nothing sounds until Alice clicks Always allow; after that the track lands in the client
 * cache and plays at the sharer's speaker.
 */
package dev.dorletix.automobility.autoradio.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedTrackJobTest {
    @Test
    void aNearbyCustomTrackIsUploadedThenAllowedDownloadedAndPlayedAtTheSharersSpeaker(@TempDir Path dir) throws Exception {
        Path tone = Path.of(getClass().getResource("/audio/Test Artist - Tone.wav").toURI());
        SharedTrackDescriptor track = BarePlayer.describe(tone, 1000L);
        try (GameHarness game = new GameHarness(dir, "Alice"); BarePlayer bob = new BarePlayer(game.server.getPort(), "Bob")) {
            bob.join(game);
            bob.play(null, track);
            SharedTrackUploadRequestPayload request = bob.next(game, SharedTrackUploadRequestPayload.class);
            assertEquals(0L, request.resumeOffset());
            assertEquals(List.of("screen none", "sound none"), game.run("screen", "sound"), "nothing before the upload");

            // Integer.MAX_VALUE puts no cap on the chunks sent, so the whole file goes up.
            bob.upload(request, Files.readAllBytes(tone), Integer.MAX_VALUE);
            game.tickUntil(() -> !game.run("screen").get(0).equals("screen none"));
            // The server caches the file under its sha256 with a .wav extension.
            assertTrue(Files.isRegularFile(dir.resolve("config/automobility_autoradio/server-shared-cache/"
                    + track.sha256() + ".wav")));
            assertEquals(List.of("screen SharedAudioConsentScreen \"Audio from nearby players\"",
                    "widget 0 Button \"Always allow\" active", "widget 1 Button \"Never allow\" active"),
                    game.run("screen").subList(0, 3));
            assertEquals(List.of("sound none"), game.run("wait 20", "sound"), "nothing before the player allows");

            game.run("click 0");
            game.tickUntil(() -> game.run("sound").get(0).startsWith("sound 0 playing"));
            String sound = game.run("sound").get(0);
            // The sound sits at 0.50 1.00 0.50 and keeps the test WAV's own sample format.
            assertTrue(sound.contains(" at 0.50 1.00 0.50 ") && sound.contains(" 22050 Hz 2 ch 16 bit"), sound);
            try (Stream<Path> files = Files.walk(dir.resolve("config/automobility_autoradio/client-shared-cache"))) {
                // Path.endsWith matches whole name elements, so only a file named exactly after
                // the hash plus .wav counts.
                assertEquals(1, files.filter(file -> file.endsWith(track.sha256() + ".wav")).count());
            }
        }
    }
}
