/*
 * Prepares a game directory for the play tests, then starts the harness as Alice. It copies test
 * audio into the Custom station folder and writes a station pack mod, beatpack, holding one
 * station, Beat FM, with two tracks. The pack's fabric.mod.json points at its station and track
 * catalogs, which refer to the copied audio by resource id.
 */
package dev.dorletix.automobility.autoradio.play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import dev.dorletix.automobility.autoradio.GameHarness;

/** Starts the game with the test audio as the Custom station and a two-track station pack "Beat FM" in mods. */
final class RadioPlay {
    /**
     * Item id the tests hold to give the player a radio at hand.
     */
    static final String SPEAKER = "automobility_autoradio:red_bluetooth_speaker";

    private RadioPlay() {
    }

    static GameHarness start(Path gameDir) throws Exception {
        Path custom = Files.createDirectories(gameDir.resolve("config/automobility_autoradio/custom"));
        for (String name : new String[] {"Test Artist - Tone.wav", "Test Artist - Chime.ogg"}) {
            Files.copy(audio(name), custom.resolve(name));
        }
        Path pack = gameDir.resolve("mods/beatpack");
        // createDirectories returns the radio folder, so getParent yields assets/beatpack, where
        // the catalogs are written.
        Path assets = Files.createDirectories(pack.resolve("assets/beatpack/radio")).getParent();
        // Both tracks reuse the same clip; only their ids and titles tell them apart.
        Files.copy(audio("Test Artist - Chime.ogg"), assets.resolve("radio/one.ogg"));
        Files.copy(audio("Test Artist - Chime.ogg"), assets.resolve("radio/two.ogg"));
        Files.writeString(pack.resolve("fabric.mod.json"), """
                {"schemaVersion": 1, "id": "beatpack", "version": "1.0.0", "custom": {"automobility_autoradio:station_pack":
                  {"stationCatalog": "assets/beatpack/stations.json", "trackCatalog": "assets/beatpack/tracks.json"}}}""");
        Files.writeString(assets.resolve("stations.json"), """
                {"schemaVersion": 1, "stations": [{"id": "beat", "displayName": "Beat FM", "genreTranslationKey": "genre.beat",
                  "accentRgb": "FF8800", "logo": "beatpack:textures/beat.png", "source": "BUNDLED", "releaseTrackTarget": 10}]}""");
        // Each track declares durationSeconds 1.0, and both share one artist and credit id.
        Files.writeString(assets.resolve("tracks.json"), """
                {"schemaVersion": 1, "stations": [{"stationId": "beat", "tracks": [
                  {"id": "beat_one", "title": "One", "artist": "Beat Band", "audio": "beatpack:radio/one.ogg",
                   "durationSeconds": 1.0, "creditId": "beat_credit"},
                  {"id": "beat_two", "title": "Two", "artist": "Beat Band", "audio": "beatpack:radio/two.ogg",
                   "durationSeconds": 1.0, "creditId": "beat_credit"}]}]}""");
        return new GameHarness(gameDir, "Alice");
    }

    private static Path audio(String name) throws Exception {
        // Path.of on the resource URI works only when the test resources are plain files on the
        // classpath, not entries inside a jar.
        return Path.of(RadioPlay.class.getResource("/audio/" + name).toURI());
    }
}
