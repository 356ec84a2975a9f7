package dev.dorletix.automobility.autoradio.speaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SpeakerSettingsTest {
    private static SpeakerSettings settings(String name, float volume, int radius, String station) {
        return new SpeakerSettings(name, volume, radius, SpeakerAccessMode.PRIVATE, SpeakerRedstoneMode.IGNORE, station);
    }

    @Test
    void volumeAndRadiusStayInBounds() {
        settings("", 0.0F, SpeakerSettings.MIN_RADIUS_BLOCKS, "");
        settings("", 1.0F, SpeakerSettings.MAX_RADIUS_BLOCKS, "");
        for (float volume : new float[] {-0.01F, 1.01F, Float.NaN, Float.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> settings("", volume, 32, ""), "volume " + volume);
        }
        for (int radius : new int[] {SpeakerSettings.MIN_RADIUS_BLOCKS - 1, SpeakerSettings.MAX_RADIUS_BLOCKS + 1}) {
            assertThrows(IllegalArgumentException.class, () -> settings("", 0.5F, radius, ""), "radius " + radius);
        }
        assertThrows(NullPointerException.class,
                () -> new SpeakerSettings("", 0.5F, 32, null, SpeakerRedstoneMode.IGNORE, ""));
        assertThrows(NullPointerException.class,
                () -> new SpeakerSettings("", 0.5F, 32, SpeakerAccessMode.TEAM, null, ""));
    }

    @Test
    void namesCountCodePointsAndStationsCountChars() {
        SpeakerSettings stripped = settings(" Den ", 0.5F, 32, "\tjazz ");
        assertEquals("Den", stripped.displayName());
        assertEquals("jazz", stripped.stationId());
        assertEquals("", settings(null, 0.5F, 32, null).displayName());

        String emoji = "\uD83D\uDD0A";
        assertEquals(emoji.repeat(32), SpeakerSettings.normalizeName(emoji.repeat(32)));
        assertThrows(IllegalArgumentException.class, () -> SpeakerSettings.normalizeName("x".repeat(33)));
        assertThrows(IllegalArgumentException.class, () -> SpeakerSettings.normalizeName("a\u0007b"));

        assertEquals("s".repeat(64), SpeakerSettings.normalizeStation("s".repeat(64)));
        assertThrows(IllegalArgumentException.class, () -> SpeakerSettings.normalizeStation(emoji.repeat(32) + "s"));
        assertThrows(IllegalArgumentException.class, () -> SpeakerSettings.normalizeStation("ja\nzz"));
    }
}
