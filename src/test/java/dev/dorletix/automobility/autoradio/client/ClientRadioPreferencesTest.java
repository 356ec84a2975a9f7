/*
 * Checks ClientRadioPreferences against a temporary config directory. Volumes default to 0.82 per
 * emitter kind, setVolume clamps to 0..1 and rejects NaN, and a save then a load keeps the values.
 * A client.json with bad entries falls back per entry, and bad syntax falls back to all defaults
 * instead of failing.
 */
package dev.dorletix.automobility.autoradio.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientRadioPreferencesTest {
    @TempDir
    Path config;

    @Test
    void volumesDefaultClampAndSurviveASaveAndLoad() {
        ClientRadioPreferences preferences = ClientRadioPreferences.load(config);
        assertEquals(0.82F, preferences.volumeFor(RadioEmitterKind.HELD_SPEAKER));
        // 1.5 is stored as 1 and −0.5 as 0, as the reload shows; the NaN call must throw and leave
        // the automobile volume at 1.
        preferences.setVolume(RadioEmitterKind.AUTOMOBILE, 1.5F);
        preferences.setVolume(RadioEmitterKind.PLACED_SPEAKER, -0.5F);
        assertThrows(IllegalArgumentException.class, () -> preferences.setVolume(RadioEmitterKind.AUTOMOBILE, Float.NaN));
        preferences.save();

        ClientRadioPreferences loaded = ClientRadioPreferences.load(config);
        assertEquals(1F, loaded.volumeFor(RadioEmitterKind.AUTOMOBILE));
        assertEquals(0F, loaded.volumeFor(RadioEmitterKind.PLACED_SPEAKER));
        assertEquals(0.82F, loaded.volumeFor(RadioEmitterKind.HELD_SPEAKER));
    }

    @Test
    void badFileEntriesFallBackToDefaults() throws Exception {
        // The entries are a string, a value above range, and a number too large for a float: 7
        // clamps to 1, while the string and 1e99 fall back to 0.82.
        Files.writeString(config.resolve("client.json"),
                "{\"volumes\":{\"automobile\":\"loud\",\"held_speaker\":7,\"placed_speaker\":1e99}}");
        ClientRadioPreferences preferences = ClientRadioPreferences.load(config);
        assertEquals(0.82F, preferences.volumeFor(RadioEmitterKind.AUTOMOBILE));
        assertEquals(1F, preferences.volumeFor(RadioEmitterKind.HELD_SPEAKER));
        assertEquals(0.82F, preferences.volumeFor(RadioEmitterKind.PLACED_SPEAKER));

        // Unparseable JSON still loads, with the default volume.
        Files.writeString(config.resolve("client.json"), "[broken");
        assertEquals(0.82F, ClientRadioPreferences.load(config).volumeFor(RadioEmitterKind.HELD_SPEAKER));
    }
}
