/*
 * Checks the station wheel opened by holding F7. Nothing appears without a radio at hand, and the
 * wheel opens only once the key has been held long enough. Releasing the key plays whatever
 * station the mouse points at, including off. Mouse positions are absolute GUI coordinates around
 * the wheel's centre.
 */
package dev.dorletix.automobility.autoradio.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.GameHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RadioWheelJobTest {
    @Test
    void holdingF7OpensTheWheelAndReleasingPlaysThePointedStation(@TempDir Path dir) throws Exception {
        try (GameHarness game = RadioPlay.start(dir)) {
            assertEquals(List.of("screen none"), game.run("key F7 down", "wait 8", "screen", "key F7 up"),
                    "no radio at hand, no wheel");
            game.run("hold " + RadioPlay.SPEAKER);
            // After wait 5 the wheel is still closed, and one more wait step on the next line
            // opens it, so the hold threshold lies between the two.
            assertEquals(List.of("screen none"), game.run("key F7 down", "wait 5", "screen"));
            List<String> wheel = game.run("wait 1", "screen");
            assertEquals("screen RadioWheelScreen \"Station wheel\"", wheel.get(0));
            assertTrue(wheel.contains("text \"Point at a station and release the key\""));

            // The wheel is centred at 213 114 on the 427x240 GUI: Beat FM straight up, Custom lower
            // right, off lower left.
            assertTrue(game.run("mouse 213 40", "screen").contains("text \"Beat FM\""));
            // Releasing over Beat FM closes the wheel and starts that station, as the HUD then
            // shows.
            assertEquals(List.of("screen none"), game.run("key F7 up", "screen"));
            assertTrue(game.run("hud").contains("hud text \"Beat FM\""));

            // 153 149 lies left of and below the centre, in the off sector.
            List<String> off = game.run("key F7 down", "wait 7", "mouse 153 149", "screen");
            assertTrue(off.contains("text \"Radio off\""));
            List<String> released = game.run("key F7 up", "screen", "hud");
            assertEquals("screen none", released.get(0));
            assertTrue(released.contains("hud text \"Radio off\""), released::toString);
        }
    }
}
