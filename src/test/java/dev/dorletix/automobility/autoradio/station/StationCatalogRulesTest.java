/*
 * Tests the validation rules of station definitions, station catalogs and their merge, bundled
 * tracks and track catalogs. It also covers JSON loading of the built-in catalog, pack resource
 * paths and the legacy official pack check. The helpers build valid values, so each rejected case
 * differs from a valid one in a single field or count.
 */
package dev.dorletix.automobility.autoradio.station;

import static dev.dorletix.automobility.autoradio.station.StationDefinition.Source.BUNDLED;
import static dev.dorletix.automobility.autoradio.station.StationDefinition.Source.CUSTOM_FOLDER;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StationCatalogRulesTest {
    private static final String OGG = "a:radio/x.ogg";
    /**
     * The core Custom entry: id "custom", CUSTOM_FOLDER source and a target of 0.
     */
    private static final StationDefinition CUSTOM = station("custom", "Custom", "9B8BD8", "a:b", CUSTOM_FOLDER, 0);

    private static StationDefinition station(String id, String name, String accent, String logo,
                                             StationDefinition.Source source, int target) {
        return new StationDefinition(id, name, "genre.test", accent, logo, source, target);
    }

    private static StationDefinition bundled(String id) {
        return station(id, "Name", "ffaa00", "a:b", BUNDLED, 10);
    }

    /**
     * Schema version 1 is the only one accepted.
     */
    private static StationCatalog catalog(StationDefinition... stations) {
        return new StationCatalog(1, List.of(stations));
    }

    private static BundledTrackDefinition track(String id, String title, String audio, double seconds, String credit) {
        return new BundledTrackDefinition(id, title, "Artist", audio, seconds, credit);
    }

    /**
     * Audio paths are "a:radio/" plus the station id and index, so they differ between stations
     * and within one.
     */
    private static BundledStationTracks tracks(String station, String... ids) {
        return new BundledStationTracks(station, IntStream.range(0, ids.length)
                .mapToObj(i -> track(ids[i], "T", "a:radio/" + station + i + ".ogg", 60, "credit_1")).toList());
    }

    private static void rejects(Executable... cases) {
        for (Executable invalid : cases) {
            assertThrows(IllegalArgumentException.class, invalid);
        }
    }

    @Test
    void stationDefinitionValidatesEachField() {
        // The accent is stored uppercased.
        assertEquals("FFAA00", bundled("a").accentRgb());
        // A 48-character name is accepted, and 49 is refused.
        assertEquals(48, station("a", "x".repeat(48), "000000", "a:b", BUNDLED, 10).displayName().length());
        // Cases: an uppercase id, a blank name, 49 characters, a tab, the genre key "Genre", a
        // non-hex accent, a logo without a namespace, target 9, and a custom station with target
        // 10.
        rejects(() -> bundled("Upper"), () -> station("a", " ", "000000", "a:b", BUNDLED, 10),
                () -> station("a", "x".repeat(49), "000000", "a:b", BUNDLED, 10), () -> station("a", "a\tb", "000000", "a:b", BUNDLED, 10),
                () -> new StationDefinition("a", "A", "Genre", "000000", "a:b", BUNDLED, 10),
                () -> station("a", "A", "GG0000", "a:b", BUNDLED, 10), () -> station("a", "A", "000000", "no_namespace", BUNDLED, 10),
                () -> station("a", "A", "000000", "a:b", BUNDLED, 9), () -> station("custom", "A", "000000", "a:b", CUSTOM_FOLDER, 10));
    }

    @Test
    void stationCatalogAndMergeRules() {
        StationCatalog core = catalog(CUSTOM);
        // Cases: schema 2, no stations, 17 stations, a duplicate id, and a CUSTOM_FOLDER station
        // not named custom.
        rejects(() -> new StationCatalog(2, List.of(CUSTOM)), () -> new StationCatalog(1, List.of()),
                () -> new StationCatalog(1, IntStream.range(0, 17).mapToObj(i -> bundled("s" + i)).toList()),
                () -> catalog(bundled("a"), bundled("a")), () -> catalog(station("mine", "M", "000000", "a:b", CUSTOM_FOLDER, 0)));

        // The merge keeps the input order of bundled stations and puts custom last, wherever the
        // core catalog sits.
        StationCatalog merged = StationCatalog.merge(List.of(catalog(bundled("a")), core, catalog(bundled("b"))));
        assertEquals(List.of("a", "b", "custom"), merged.stations().stream().map(StationDefinition::id).toList());
        // A merge without the core catalog, with the core twice, or with a station id in two
        // catalogs is refused.
        rejects(() -> StationCatalog.merge(List.of(catalog(bundled("a")))), () -> StationCatalog.merge(List.of(core, core)),
                () -> StationCatalog.merge(List.of(core, catalog(bundled("a")), catalog(bundled("a")))));
    }

    @Test
    void bundledTrackRules() {
        // The title is stripped, and 3600 seconds is accepted.
        assertEquals("Title", track("track_one", " Title ", OGG, 3600, "credit_1").title());
        // Cases: the id "short", a blank title, audio outside radio/, 0, 3600.5 or NaN seconds,
        // and a credit id without its suffix.
        rejects(() -> track("short", "T", OGG, 60, "credit_1"), () -> track("track_one", " ", OGG, 60, "credit_1"),
                () -> track("track_one", "T", "a:music/x.ogg", 60, "credit_1"),
                () -> track("track_one", "T", OGG, 0, "credit_1"), () -> track("track_one", "T", OGG, 3600.5, "credit_1"),
                () -> track("track_one", "T", OGG, Double.NaN, "credit_1"), () -> track("track_one", "T", OGG, 60, "credit"));

        // Ten tracks make a station release-ready and one does not; eleven (10 through 20) are
        // refused.
        assertTrue(tracks("a", IntStream.range(0, 10).mapToObj(i -> "track_00" + i).toArray(String[]::new)).releaseReady());
        assertFalse(tracks("a", "track_one").releaseReady());
        rejects(() -> tracks("a", IntStream.range(10, 21).mapToObj(i -> "track_0" + i).toArray(String[]::new)),
                () -> tracks("a", "track_one", "track_one"), () -> tracks("A", "track_one"));
    }

    @Test
    void bundledTrackCatalogRules() {
        BundledTrackCatalog catalog = new BundledTrackCatalog(1, List.of(tracks("a", "track_one"), tracks("b", "track_two")));
        assertEquals("track_two", catalog.findTrack("b", "track_two").orElseThrow().id());
        assertTrue(catalog.findTrack("a", "track_two").isEmpty());
        // Each station has one track, so the catalog is not release-ready.
        assertFalse(catalog.releaseReady());
        // An empty merge has no station short of tracks, so it counts as release-ready.
        assertTrue(BundledTrackCatalog.merge(List.of()).releaseReady());
        // Cases: schema 2, 16 stations, a duplicate station, one track id in two stations, the
        // audio path a0 reused by station b, and a merge whose track id clashes.
        rejects(() -> new BundledTrackCatalog(2, List.of()),
                () -> new BundledTrackCatalog(1, IntStream.range(0, 16).mapToObj(i -> tracks("s" + i)).toList()),
                () -> new BundledTrackCatalog(1, List.of(tracks("a"), tracks("a"))),
                () -> new BundledTrackCatalog(1, List.of(tracks("a", "track_one"), tracks("b", "track_one"))),
                () -> new BundledTrackCatalog(1, List.of(tracks("a", "track_one"), new BundledStationTracks("b",
                        List.of(track("track_two", "T", "a:radio/a0.ogg", 60, "credit_1"))))),
                () -> BundledTrackCatalog.merge(List.of(catalog, new BundledTrackCatalog(1, List.of(tracks("c", "track_one"))))));
    }

    @Test
    void catalogJsonLoading() {
        assertTrue(BuiltInStationCatalog.loadRequired().station("custom").editable());
        // Malformed JSON gives IllegalStateException, and empty input gives NullPointerException.
        assertThrows(IllegalStateException.class, () -> load("[1"));
        assertThrows(NullPointerException.class, () -> load(""));
        // Gson wraps a record's rejection, so only the root cause names the rule.
        Throwable root = assertThrows(RuntimeException.class, () -> load("{'schemaVersion':2,'stations':[]}"));
        // Walks to the deepest cause, where the record's own message is.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertEquals("unsupported station catalog schema", root.getMessage());
    }

    /**
     * Single quotes keep the JSON literals readable; they are turned into double quotes before
     * parsing.
     */
    private static StationCatalog load(String json) {
        return BuiltInStationCatalog.load(new ByteArrayInputStream(json.replace('\'', '"').getBytes()));
    }

    @Test
    void packPathsAndMigrationPolicy() {
        // The track catalog path comes back as given, dots and hyphens included.
        assertEquals("assets/p.q/t/x-1.json", new StationPackDescriptor("assets/p/s.json", "assets/p.q/t/x-1.json").trackCatalogPath());
        // Refused: a parent segment, an empty segment, a path outside assets/, and an uppercase
        // namespace.
        for (String path : List.of("assets/../s.json", "assets/p//s.json", "data/p/s.json", "assets/P/s.json")) {
            assertThrows(IllegalArgumentException.class, () -> new StationPackDescriptor(path, "assets/p/t.json"), path);
        }

        String official = StationPackMigrationPolicy.OFFICIAL_STATIONS_MOD_ID;
        // Only version 0.1.0, bare or with build metadata, counts as legacy. An empty or spaced
        // suffix and 0.1.1 do not.
        assertTrue(StationPackMigrationPolicy.isLegacyOfficialPack(official, "0.1.0"));
        assertTrue(StationPackMigrationPolicy.isLegacyOfficialPack(official, "0.1.0+build.5"));
        for (String version : List.of("0.1.1", "0.1.0+", "0.1.0+a b")) {
            assertFalse(StationPackMigrationPolicy.isLegacyOfficialPack(official, version), version);
        }
        assertFalse(StationPackMigrationPolicy.isLegacyOfficialPack("other_pack", "0.1.0"));
    }
}
