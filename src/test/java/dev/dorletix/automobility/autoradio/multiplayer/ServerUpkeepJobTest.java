/*
 * Runs one scenario on a server with Alice's client and two bare-connection players, Bob and
 * Carol, after writing an upload rate into server.json and planting an hour-old partial upload. In
 * order, it checks that start-up removes the partial and that states skip Carol while she is far
 * off and are resent when she returns. It then checks that a burst of plays is limited, that
 * uploads follow the configured rate and resume offset, that an idle upload times out after 2400
 * ticks, and that Bob leaving stops his playback and removes his partial at once. Tick counts add
 * up across steps, so their order matters.
 */
package dev.dorletix.automobility.autoradio.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerUpkeepJobTest {
    @Test
    void theServerKeepsItsConfigLimitsResyncsTimesOutAndCleansUp(@TempDir Path dir) throws Exception {
        // root is config/automobility_autoradio, the parent of the cache folder.
        Path root = Files.createDirectories(dir.resolve("config/automobility_autoradio/server-shared-cache")).getParent();
        Files.writeString(root.resolve("server.json"), "{\"uploadBytesPerSecond\": 32768}");
        // A partial upload last modified an hour ago, which the server must delete on start.
        Path stale = Files.writeString(root.resolve("server-shared-cache/0123456789abcdef-1.partial"), "left over");
        Files.setLastModifiedTime(stale, FileTime.from(Instant.now().minusSeconds(3600)));
        byte[] bytes = new byte[200_000];
        // Seeded random bytes keep the 200,000-byte file the same on every run.
        new Random(7).nextBytes(bytes);
        Path file = Files.write(dir.resolve("big.wav"), bytes);
        SharedTrackDescriptor big = BarePlayer.describe(file, 1000L);
        try (GameHarness game = new GameHarness(dir, "Alice");
                BarePlayer bob = new BarePlayer(game.server.getPort(), "Bob");
                BarePlayer carol = new BarePlayer(game.server.getPort(), "Carol")) {
            assertFalse(Files.exists(stale), "stale partials go at start");
            bob.join(game);
            carol.join(game);
            carol.act("move 100 0 0");
            game.ticks(2);
            bob.play("beat_one", null);
            game.ticks(2);
            assertEquals(List.of(), carol.read(RadioEmitterStatePayload.class), "out of range");
            carol.act("move 0 0 0");
            assertEquals("beat_one", carol.next(game, RadioEmitterStatePayload.class).state().trackId(), "resync");

            bob.read(RadioEmitterStatePayload.class);
            // Six plays in one go: the first four pass as a burst, track_5 is dropped, and the
            // newest, track_6, arrives later; the set ignores order and repeats.
            for (int play = 1; play <= 6; play++) bob.play("track_" + play, null);
            game.ticks(10);
            assertEquals(Set.of("track_1", "track_2", "track_3", "track_4", "track_6"),
                    tracks(bob.read(RadioEmitterStatePayload.class)), "a burst of 4, then the newest");

            bob.play(null, big);
            SharedTrackUploadRequestPayload request = bob.next(game, SharedTrackUploadRequestPayload.class);
            assertEquals(32768L, request.maximumBytesPerSecond());
            // 131,072 bytes is 128 KiB, four chunks of 32,768, so the fifth of the five chunks
            // sent is refused and requested again from there.
            bob.upload(request, bytes, 5);
            assertEquals(131_072L, bob.next(game, SharedTrackUploadRequestPayload.class).resumeOffset(),
                    "the fifth chunk is over the 128 KiB burst and asked again");
            assertEquals(1, partials(root));
            // These 2390 ticks plus those already spent keep the partial alive; 12 more pass the
            // 2400-tick idle limit, so the next play restarts at offset 0 with a new partial.
            game.ticks(2390);
            assertEquals(1, partials(root), "2400 idle ticks are allowed");
            game.ticks(12);
            bob.play(null, big);
            assertEquals(0L, bob.next(game, SharedTrackUploadRequestPayload.class).resumeOffset(), "timed out, so anew");
            assertEquals(1, partials(root));
            carol.read(RadioEmitterStatePayload.class);
            while (game.server.getTickCount() % 40 != 0) game.ticks(1);
            // Counting starts on a multiple of 40 ticks, so a stop seen within 20 ticks comes from
            // Bob leaving, before the next resync would fall.
            int left = game.server.getTickCount();
            bob.close();
            game.tickUntil(() -> carol.read(RadioEmitterStatePayload.class).stream().anyMatch(state -> !state.state().playing()));
            assertTrue(game.server.getTickCount() - left < 20, "stopped on leaving, not by the next resync");
            // The partial must also go long before the 2400-tick timeout could remove it.
            game.tickUntil(() -> partials(root) == 0);
            assertTrue(game.server.getTickCount() - left < 2400, "removed on leaving, not by the timeout");
        }
    }

    private static Set<String> tracks(List<RadioEmitterStatePayload> states) {
        return states.stream().map(payload -> payload.state().trackId()).collect(Collectors.toSet());
    }

    /**
     * Files.list throws the checked IOException, which is rethrown as AssertionError so this can
     * run inside tickUntil's lambda.
     */
    private static long partials(Path root) {
        try (Stream<Path> files = Files.list(root.resolve("server-shared-cache"))) {
            return files.filter(path -> path.toString().endsWith(".partial")).count();
        } catch (IOException failure) {
            throw new AssertionError(failure);
        }
    }
}
