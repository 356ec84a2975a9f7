/*
 * Runs a full game in which Alice rides a summoned automobile and taps keys to cycle stations and
 * skip tracks. Meanwhile a second bare connection, Bob, receives only emitter state packets. Each
 * step checks both Alice's HUD and the latest state Bob received. Together these show that what
 * the driver selects reaches a nearby listener, anchored to the car's entity.
 */
package dev.dorletix.automobility.autoradio.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarRadioJobTest {
    /**
     * Latest emitter state Bob has received; it keeps its value between reads, so a tick with no
     * new packet still sees the previous state.
     */
    private RadioEmitterPlaybackState heard;

    @Test
    void tapCyclesStationsAndOffNextSkipsAndANearbyPlayerHearsTheCar(@TempDir Path dir) throws Exception {
        try (GameHarness game = RadioPlay.start(dir)) {
            // Bob is a bare connection beside the car that only takes emitter states.
            BarePlayer bob = new BarePlayer(game.server.getPort(), "Bob", List.of(RadioEmitterStatePayload.TYPE.id()));
            game.tickUntil(() -> game.server.getPlayerList().getPlayers().size() == 2);
            String summoned = game.run("summon automobile 2 0 2").get(0);
            // The car's entity id is the last space-separated word of the summon output.
            int car = Integer.parseInt(summoned.substring(summoned.lastIndexOf(' ') + 1));
            game.run("ride " + car);

            assertTrue(game.run("key F7 tap", "hud").contains("hud text \"Beat FM\""));
            game.tickUntil(() -> hears(bob) && heard.playing());
            assertEquals(RadioEmitterKind.AUTOMOBILE, heard.anchor().kind());
            assertEquals(car, heard.anchor().entityId());
            assertEquals("beat", heard.stationId());

            String first = heard.trackId();
            List<String> before = game.run("hud");
            assertNotEquals(before, game.run("key N tap", "hud"));
            // Waits for a playing state whose track id differs from the one Bob heard before the
            // skip.
            game.tickUntil(() -> hears(bob) && heard.playing() && !heard.trackId().equals(first));

            assertTrue(game.run("key F7 tap", "hud").contains("hud text \"Custom\""));
            // Two more taps go from Beat FM to Custom and then to off, after which Bob must see a
            // non-playing state still anchored to the same car.
            assertTrue(game.run("key F7 tap", "hud").contains("hud text \"Radio off\""));
            game.tickUntil(() -> hears(bob) && !heard.playing());
            assertEquals(car, heard.anchor().entityId());
            bob.close();
        }
    }

    /** Reads what reached Bob; true when at least one emitter state has arrived. */
    private boolean hears(BarePlayer bob) {
        // Only the last payload read is kept, so several queued states collapse to the newest.
        for (RadioEmitterStatePayload payload : bob.read(RadioEmitterStatePayload.class)) heard = payload.state();
        return heard != null;
    }
}
