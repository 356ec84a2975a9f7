/*
 * Opens the device dashboard with F12 in several situations and checks its widgets. A volume
 * change on the held speaker must be written to the client preferences file, while a vehicle radio
 * keeps its own volume. Widgets are checked by index in the screen dump: index 1 is the play
 * toggle and index 3 the volume slider.
 */
package dev.dorletix.automobility.autoradio.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.client.ClientRadioPreferences;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceDashboardJobTest {
    @Test
    void f12OpensTheDashboardWhoseVolumeIsSavedPerDevice(@TempDir Path dir) throws Exception {
        try (GameHarness game = RadioPlay.start(dir)) {
            assertEquals(List.of("screen none"), game.run("key F12 tap", "screen"), "no radio at hand, no dashboard");
            List<String> portable = game.run("hold " + RadioPlay.SPEAKER, "key F12 tap", "screen");
            assertEquals("screen RadioDeviceScreen \"Radio\"", portable.get(0));
            assertTrue(portable.containsAll(List.of("widget 0 Button \"Beat FM\" active", "widget 1 Button \"Play\" active",
                    "widget 3 Slider \"Volume: 82%\" active value \"0.820\"", "text \"Portable speaker\"",
                    "text \"Ready to play\"")), portable::toString);
            // Clicking the play button flips its label to Pause.
            assertTrue(game.run("click 1", "screen").contains("widget 1 Button \"Pause\" active"));

            // Sliding to 0.4 and closing with esc must persist the value; the next line reads it
            // back from the config folder, not from the screen.
            game.run("slide 3 0.4", "esc");
            assertEquals(0.4F, ClientRadioPreferences.load(dir.resolve("config/automobility_autoradio"))
                    .volumeFor(RadioEmitterKind.HELD_SPEAKER), 1e-6F);
            assertTrue(game.run("key F12 tap", "screen").contains("widget 3 Slider \"Volume: 40%\" active value \"0.400\""));

            String summoned = game.run("esc", "summon automobile 2 0 2").get(0);
            List<String> vehicle = game.run("ride " + summoned.substring(summoned.lastIndexOf(' ') + 1),
                    "key F12 tap", "screen");
            // The vehicle dashboard still shows 82%, so the 40% set on the held speaker did not
            // carry over to this device kind.
            assertTrue(vehicle.containsAll(List.of("text \"Vehicle radio\"", "widget 3 Slider \"Volume: 82%\" active value \"0.820\"")),
                    vehicle::toString);
        }
    }
}
