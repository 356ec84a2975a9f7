/*
 * Holds bundled tracks for up to 15 stations and requires station ids, track ids and audio
 * resource paths to be unique across the whole catalog, not only within one station. load decodes
 * one JSON catalog. merge concatenates the stations of several catalogs into a new record, so
 * clashes between catalogs go through the same constructor checks. station and findTrack look
 * entries up by id.
 */
package dev.dorletix.automobility.autoradio.station;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Catalog of bundled audio with globally unique track identifiers across every station. */
public record BundledTrackCatalog(int schemaVersion, List<BundledStationTracks> stations) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    private static final Gson GSON = new Gson();

    public BundledTrackCatalog {
        // Both decoded and merged catalogs pass through here, and the version must be exactly 1.
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported bundled track catalog schema");
        }
        stations = List.copyOf(Objects.requireNonNull(stations, "stations"));
        // The limit also applies after merging; two catalogs of 8 stations each give 16 and fail.
        if (stations.size() > 15) {
            throw new IllegalArgumentException("bundled track catalog contains too many stations");
        }
        // All three sets are filled in one pass, and the first repeat of any kind throws with the
        // offending value.
        var stationIds = new HashSet<String>();
        var trackIds = new HashSet<String>();
        var audioResources = new HashSet<String>();
        for (BundledStationTracks station : stations) {
            if (!stationIds.add(station.stationId())) {
                throw new IllegalArgumentException("duplicate bundled station id: " + station.stationId());
            }
            for (BundledTrackDefinition track : station.tracks()) {
                if (!trackIds.add(track.id())) {
                    throw new IllegalArgumentException("duplicate cross-station track id: " + track.id());
                }
                // This keeps two tracks with different ids from pointing at the same audio
                // resource.
                if (!audioResources.add(track.audio())) {
                    throw new IllegalArgumentException("duplicate bundled audio resource: " + track.audio());
                }
            }
        }
    }

    static BundledTrackCatalog load(InputStream input) {
        Objects.requireNonNull(input, "input");
        try {
            BundledTrackCatalog decoded = GSON.fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8),
                    BundledTrackCatalog.class);
            // An empty document decodes to null and fails here.
            return Objects.requireNonNull(decoded, "bundled track catalog decoded to null");
        } catch (JsonParseException | IllegalArgumentException failure) {
            // Constructor validation errors and JSON errors both surface as IllegalStateException.
            throw new IllegalStateException("invalid bundled track catalog", failure);
        }
    }

    /**
     * Stations keep their input order. An empty list gives a catalog with no stations, which this
     * record allows.
     */
    public static BundledTrackCatalog merge(List<BundledTrackCatalog> catalogs) {
        Objects.requireNonNull(catalogs, "catalogs");
        var stations = new ArrayList<BundledStationTracks>();
        for (BundledTrackCatalog catalog : catalogs) {
            stations.addAll(Objects.requireNonNull(catalog, "catalog").stations());
        }
        return new BundledTrackCatalog(CURRENT_SCHEMA_VERSION, stations);
    }

    /**
     * Throws NoSuchElementException when no station has the id; a null id matches nothing and
     * throws the same way.
     */
    public BundledStationTracks station(String stationId) {
        return stations.stream()
                .filter(station -> station.stationId().equals(stationId))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Returns empty when either the station or the track is absent. Because ids are unique, the
     * first match is the only one.
     */
    public Optional<BundledTrackDefinition> findTrack(String stationId, String trackId) {
        return stations.stream()
                .filter(station -> station.stationId().equals(stationId))
                .flatMap(station -> station.tracks().stream())
                .filter(track -> track.id().equals(trackId))
                .findFirst();
    }

    /** True when every declared station has its full set of ten tracks. */
    public boolean releaseReady() {
        // allMatch is true for an empty stream, so a catalog with no stations counts as ready.
        return stations.stream().allMatch(BundledStationTracks::releaseReady);
    }
}
