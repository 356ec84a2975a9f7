/*
 * Builds fake station packs under a temporary mods folder, starts the harness while capturing
 * standard error, and checks which packs load. A pack without its track catalog and a pack that
 * redefines an already used station id are each reported and dropped as a whole. The good pack's
 * jazz station then shows on the HUD, plays, and is the only station. The pack helper writes each
 * pack's fabric.mod.json, which points at its two catalogs, then the catalogs themselves and one
 * OGG per station.
 */
package dev.dorletix.automobility.autoradio.stations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.dorletix.automobility.autoradio.GameHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationPackJobTest {
    @Test
    void aPackInModsIsAStationAndBrokenPacksAreLeftOutWithADiagnostic(@TempDir Path dir) throws Exception {
        // The expected diagnostics assume jazzpack is loaded before zpack and keeps the jazz id,
        // so zpack is the pack reported as the duplicate.
        pack(dir, "jazzpack", List.of("jazz"), true);
        // withTracks false leaves out tracks.json, which gives the "missing station pack resource"
        // diagnostic.
        pack(dir, "missingpack", List.of("blues"), false);
        pack(dir, "zpack", List.of("rock", "jazz"), true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is swapped before the harness is constructed, because the pack
        // diagnostics are printed during construction. It is restored right after construction,
        // and again in finally in case the constructor throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try (GameHarness game = new GameHarness(dir, "Alice")) {
            System.setErr(err);
            // Read as UTF-8 to match the charset of the capturing PrintStream.
            String warnings = log.toString(StandardCharsets.UTF_8);
            assertTrue(warnings.contains("Station pack missingpack was not loaded: missing station pack resource "
                    + "assets/missingpack/tracks.json"), warnings);
            assertTrue(warnings.contains("Station pack zpack was not loaded: duplicate station id: jazz"), warnings);
            // jazzpack itself loads without a warning, even though zpack later collides with its
            // station id.
            assertFalse(warnings.contains("jazzpack was not loaded"), warnings);

            // Holding the speaker and tapping F7 tunes the first station; the logo is blitted from
            // the pack's own namespace, followed by the display name, the track title and the
            // artist.
            List<String> hud = game.run("hold automobility_autoradio:red_bluetooth_speaker", "key F7 tap", "hud");
            assertEquals(List.of("hud blit jazzpack:textures/jazz.png", "hud text \"Jazz FM\"",
                    "hud text \"Jazz Track\"", "hud text \"Pack Band\""), hud);
            // Waiting until sound 0 is playing shows that the pack's OGG resolves and decodes.
            game.tickUntil(() -> game.run("sound").get(0).startsWith("sound 0 playing"));
            // A second F7 turns the radio off instead of moving on, because neither zpack's rock
            // nor missingpack's blues was loaded.
            assertTrue(game.run("key F7 tap", "hud").contains("hud text \"Radio off\""), "no other station to cycle to");
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Writes mods/<id>/fabric.mod.json with a station_pack entry naming assets/<id>/stations.json
     * and tracks.json, then one catalog entry per station. tracks.json is written only when
     * withTracks is true.
     */
    private void pack(Path dir, String id, List<String> stations, boolean withTracks) throws Exception {
        // assets is the radio folder inside assets/<id>; the catalogs are written beside it with
        // resolveSibling, which matches the paths given in fabric.mod.json.
        Path assets = Files.createDirectories(dir.resolve("mods/" + id + "/assets/" + id + "/radio"));
        Files.writeString(dir.resolve("mods/" + id + "/fabric.mod.json"), """
                {"schemaVersion": 1, "id": "%1$s", "version": "1.0.0", "custom": {"automobility_autoradio:station_pack":
                  {"stationCatalog": "assets/%1$s/stations.json", "trackCatalog": "assets/%1$s/tracks.json"}}}"""
                .formatted(id));
        StringBuilder defined = new StringBuilder();
        StringBuilder tracks = new StringBuilder();
        for (String station : stations) {
            // For example, "jazz" becomes "Jazz", which gives the display name "Jazz FM" and the
            // title "Jazz Track".
            String name = Character.toUpperCase(station.charAt(0)) + station.substring(1);
            // A comma goes before every entry but the first, so the joined entries form a valid
            // JSON array body.
            defined.append(defined.isEmpty() ? "" : ",").append("""
                    {"id": "%1$s", "displayName": "%2$s FM", "genreTranslationKey": "genre.%1$s", "accentRgb": "3366cc",
                     "logo": "%3$s:textures/%1$s.png", "source": "BUNDLED", "releaseTrackTarget": 10}""".formatted(station, name, id));
            tracks.append(tracks.isEmpty() ? "" : ",").append("""
                    {"stationId": "%1$s", "tracks": [{"id": "%1$s_track_one", "title": "%2$s Track", "artist": "Pack Band",
                     "audio": "%3$s:radio/%1$s.ogg", "durationSeconds": 1.0, "creditId": "pack_credit"}]}""".formatted(station, name, id));
            // The track's audio id "<id>:radio/<station>.ogg" points at this copy under
            // assets/<id>/radio.
            Files.copy(Path.of(getClass().getResource("/audio/Test Artist - Chime.ogg").toURI()), assets.resolve(station + ".ogg"));
        }
        Files.writeString(assets.resolveSibling("stations.json"), "{\"schemaVersion\": 1, \"stations\": [" + defined + "]}");
        if (withTracks) {
            Files.writeString(assets.resolveSibling("tracks.json"), "{\"schemaVersion\": 1, \"stations\": [" + tracks + "]}");
        }
    }
}
