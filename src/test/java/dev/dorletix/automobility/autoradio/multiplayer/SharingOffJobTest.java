/*
 * With customTrackSharing false in server.json, Bob's custom play draws no upload request or any
 * other packet, while a built-in station play still comes back as a state carrying its track id.
 */
package dev.dorletix.automobility.autoradio.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharingOffJobTest {
    @Test
    void withSharingOffInServerJsonCustomPlaysAreDroppedButStationsStillPlay(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("config/automobility_autoradio"));
        Files.writeString(root.resolve("server.json"), "{\"customTrackSharing\": false}");
        Path tone = Path.of(getClass().getResource("/audio/Test Artist - Tone.wav").toURI());
        try (GameHarness game = new GameHarness(dir, "Alice"); BarePlayer bob = new BarePlayer(game.server.getPort(), "Bob")) {
            bob.join(game);
            bob.play(null, BarePlayer.describe(tone, 1000L));
            game.ticks(10);
            // Reading CustomPacketPayload takes every payload type, so not a single packet reached
            // Bob in those ten ticks.
            assertEquals(List.of(), bob.read(CustomPacketPayload.class), "no upload asked, nothing played");
            bob.play("beat_one", null);
            assertEquals("beat_one", bob.next(game, RadioEmitterStatePayload.class).state().trackId());
        }
    }
}
