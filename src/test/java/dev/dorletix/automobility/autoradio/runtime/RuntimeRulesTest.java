/*
 * Unit tests for runtime radio rules, with no game running. They cover track order for in-order
 * and shuffle stations and the order in which a tap cycles through stations to off. They also
 * cover clamping and the time window of the now-playing card. Finally they check how the runtime
 * library merges bundled pack stations with the custom folder station, using a one-byte audio file
 * in a temporary config folder and a settings save that must rebuild the snapshot.
 */
package dev.dorletix.automobility.autoradio.runtime;

import static dev.dorletix.automobility.autoradio.runtime.RadioStation.PlaybackMode.IN_ORDER;
import static dev.dorletix.automobility.autoradio.runtime.RadioStation.PlaybackMode.SHUFFLE;
import static dev.dorletix.automobility.autoradio.station.StationDefinition.Source.BUNDLED;
import static dev.dorletix.automobility.autoradio.station.StationDefinition.Source.CUSTOM_FOLDER;
import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.custom.CustomStationLibrary;
import dev.dorletix.automobility.autoradio.custom.CustomStationSettings;
import dev.dorletix.automobility.autoradio.station.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeRulesTest {
    private static final Identifier LOGO = Identifier.parse("test:logo.png");
    /**
     * A fixed seed makes the shuffle draws the same on every run.
     */
    private final TrackSequencer sequencer = new TrackSequencer(new Random(7));

    /**
     * Builds a bundled station whose tracks use each given id as both id and title.
     */
    private static RadioStation station(String id, RadioStation.PlaybackMode mode, String... trackIds) {
        return new RadioStation(id, id, "genre", 0xFF000000, LOGO, RadioStation.Source.BUNDLED, mode,
                Arrays.stream(trackIds).map(track -> new RadioTrack(track, track, "", 0, () -> null)).toList());
    }

    @Test
    void inOrderWrapsAndStartsFirstWhenPreviousUnknown() {
        RadioStation station = station("s", IN_ORDER, "a", "b", "c");
        // next wraps from the last track to the first and starts at the first when the previous id
        // is null. begin resumes the given track if the station has it, else the first. An empty
        // station yields null either way.
        assertEquals("b", sequencer.next(station, "a").id());
        assertEquals("a", sequencer.next(station, "c").id());
        assertEquals("a", sequencer.next(station, null).id());
        assertEquals("c", sequencer.begin(station, "c").id());
        assertEquals("a", sequencer.begin(station, "gone").id());
        assertNull(sequencer.next(station("e", IN_ORDER), "a"));
        assertNull(sequencer.begin(station("e", SHUFFLE), null));
    }

    @Test
    void shuffleNeverRepeatsThePreviousButReachesEveryOther() {
        for (String[] ids : List.of(new String[] {"a", "b"}, new String[] {"a", "b", "c", "d"})) {
            RadioStation station = station("s", SHUFFLE, ids);
            for (String previous : ids) {
                Set<String> seen = new HashSet<>();
                // With the seeded random, 200 draws per previous track reach every other track
                // here.
                for (int draw = 0; draw < 200; draw++) {
                    seen.add(sequencer.next(station, previous).id());
                }
                Set<String> others = new HashSet<>(List.of(ids));
                others.remove(previous);
                // Equality with the others set proves both that the previous track is never drawn
                // and that every other track is.
                assertEquals(others, seen);
            }
        }
        // A single-track station is the exception: its only track follows itself.
        assertEquals("only", sequencer.next(station("s", SHUFFLE, "only"), "only").id());
    }

    @Test
    void cycleRunsFromThePreferredStationToOff() {
        List<RadioStation> stations = List.of(station("a", SHUFFLE, "t"), station("pref", SHUFFLE, "t"), station("c", SHUFFLE, "t"));
        // With nothing playing the cycle starts at the preferred station, then follows list order
        // and wraps, so from c it goes to a.
        assertEquals("pref", RadioController.nextCycleStationId(stations, null, "pref"));
        assertEquals("c", RadioController.nextCycleStationId(stations, "pref", "pref"));
        assertEquals("a", RadioController.nextCycleStationId(stations, "c", "pref"));
        // The station just before the preferred one leads to off (null), and so does an unknown
        // current id.
        assertNull(RadioController.nextCycleStationId(stations, "a", "pref"));
        assertNull(RadioController.nextCycleStationId(stations, "gone", "pref"));
        // When the preferred id is missing, the cycle starts at the first station and goes off
        // after the last.
        assertEquals("a", RadioController.nextCycleStationId(stations, null, "missing"));
        assertNull(RadioController.nextCycleStationId(stations, "c", "missing"));
    }

    @Test
    void nowPlayingClampsProgressAndEndsAtItsWindow() {
        // Progress is clamped into the range 0 to 1.
        assertEquals(1.0, card(1.5, 10, 20).progress());
        assertEquals(0.0, card(-0.2, 10, 20).progress());
        // Visibility depends only on now being before until: 5 is before from yet visible, while
        // 20 against until 20, and 10 in an empty 10 to 10 window, are hidden.
        assertTrue(card(0.5, 10, 20).visible(5));
        assertFalse(card(0.5, 10, 20).visible(20));
        assertFalse(card(0.5, 10, 10).visible(10));
        // An until earlier than from is rejected when the card is built.
        assertThrows(IllegalArgumentException.class, () -> card(0.5, 20, 19));
    }

    private static NowPlayingView card(double progress, long from, long until) {
        return new NowPlayingView("s", "S", LOGO, 0, "T", "A", progress, true, false, from, until);
    }

    @Test
    void libraryListsBundledThenCustomAndRebuildsOnANewCustomSnapshot(@TempDir Path config) throws Exception {
        Files.write(Files.createDirectories(config.resolve("custom")).resolve("Band - Song.ogg"), new byte[] {1});
        // The merged catalog lists custom before alpha, yet the snapshot below puts the bundled
        // station first.
        InstalledStationPacks packs = new InstalledStationPacks(StationCatalog.merge(List.of(
                new StationCatalog(1, List.of(new StationDefinition("custom", "C", "g", "000000", "a:c", CUSTOM_FOLDER, 0))),
                new StationCatalog(1, List.of(new StationDefinition("alpha", "A", "g", "00ff80", "a:a", BUNDLED, 10))))),
                new BundledTrackCatalog(1, List.of(new BundledStationTracks("alpha", List.of(
                        new BundledTrackDefinition("alpha_track", "T", "A", "a:radio/a.ogg", 90, "credit_1"))))),
                List.of("p"), List.of());
        try (CustomStationLibrary customLibrary = new CustomStationLibrary(config)) {
            RuntimeRadioLibrary library = new RuntimeRadioLibrary(packs, customLibrary);
            RadioLibrarySnapshot first = library.snapshot();
            // Repeated snapshot calls return the same instance while nothing has changed.
            assertSame(first, library.snapshot());
            assertEquals(List.of("alpha", "custom"), first.stations().stream().map(RadioStation::id).toList());
            RadioStation bundled = first.station("alpha");
            // The six-digit hex accent gains an opaque alpha byte, so 00ff80 becomes 0xFF00FF80.
            // The bundled station plays in shuffle, and its track's 90 second duration carries
            // over as 90.0.
            assertEquals(List.of(0xFF00FF80, SHUFFLE, 90.0),
                    List.of(bundled.accentArgb(), bundled.playbackMode(), bundled.tracks().getFirst().durationSeconds()));
            RadioTrack song = first.station("custom").tracks().getFirst();
            // The custom track's id is the file name, and its artist and title come from the parts
            // around " - " without the extension. It has no known duration.
            assertEquals(List.of("Band - Song.ogg", "Song", "Band", false),
                    List.of(song.id(), song.title(), song.artist(), song.hasKnownDuration()));

            // join waits for the save to finish, after which the next snapshot shows the new name,
            // accent and in-order mode.
            customLibrary.requestSaveSettings(new CustomStationSettings(1, "Mine", "112233", CustomStationSettings.PlaybackMode.IN_ORDER)).join();
            RadioStation renamed = library.snapshot().station("custom");
            assertEquals(List.of("Mine", 0xFF112233, IN_ORDER), List.of(renamed.displayName(), renamed.accentArgb(), renamed.playbackMode()));
        }
    }
}
