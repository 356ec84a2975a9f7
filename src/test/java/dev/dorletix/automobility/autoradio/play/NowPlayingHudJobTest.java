/*
 * Checks the now-playing HUD card. It is absent until a station plays, then shows logo, station,
 * track title and artist. It hides behind the dashboard screen. After the radio turns off, it
 * shows a Radio off card that clears by itself.
 */
package dev.dorletix.automobility.autoradio.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.GameHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NowPlayingHudJobTest {
    @Test
    void theCardShowsWhatPlaysOrThatTheRadioTurnedOffAndNothingBehindAScreen(@TempDir Path dir) throws Exception {
        try (GameHarness game = RadioPlay.start(dir)) {
            assertEquals(List.of("hud none"), game.run("hold " + RadioPlay.SPEAKER, "hud"));
            List<String> card = game.run("key F7 tap", "hud");
            assertEquals(4, card.size(), card::toString);
            assertEquals("hud blit beatpack:textures/beat.png", card.get(0));
            assertEquals("hud text \"Beat FM\"", card.get(1));
            // Either track of the two-track pack may play first, so the title is matched against
            // both.
            assertTrue(card.get(2).matches("hud text \"(One|Two)\""), card::toString);
            assertEquals("hud text \"Beat Band\"", card.get(3));

            assertEquals(List.of("hud none"), game.run("key F12 tap", "hud"), "hidden behind the dashboard");
            // After closing the dashboard only the logo and station lines are compared, since the
            // track line may differ by then.
            assertEquals(card.subList(0, 2), game.run("esc", "hud").subList(0, 2));
            // This tap moves to Custom; the tap below turns the radio off.
            game.run("key F7 tap");
            assertEquals(List.of("hud blit automobility_autoradio:textures/station/off.png", "hud text \"Radio off\""),
                    game.run("key F7 tap", "hud"));
            game.tickUntil(() -> game.run("hud").equals(List.of("hud none")));
        }
    }
}
