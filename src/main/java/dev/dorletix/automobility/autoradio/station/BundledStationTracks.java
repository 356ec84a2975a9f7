/*
 * Pairs a station id with its bundled track definitions, copying the list and checking the id
 * format, a ten-track cap and unique track ids. releaseReady reports whether the cap is reached
 * exactly.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** The bundled tracks of one station: at most ten, with unique ids. */
public record BundledStationTracks(String stationId, List<BundledTrackDefinition> tracks) {
    private static final Pattern STATION_ID = Pattern.compile("[a-z0-9_]{1,32}");

    public BundledStationTracks {
        Objects.requireNonNull(stationId, "stationId");
        // The copy keeps the record unchanged by later edits to the caller's list, and List.copyOf
        // throws on null elements.
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (!STATION_ID.matcher(stationId).matches()) {
            throw new IllegalArgumentException("invalid station id");
        }
        if (tracks.size() > 10) {
            throw new IllegalArgumentException("a bundled station cannot exceed ten tracks");
        }
        var ids = new HashSet<String>();
        for (BundledTrackDefinition track : tracks) {
            Objects.requireNonNull(track, "track");
            // HashSet.add returns false for a repeat, so construction stops at the first duplicate
            // id.
            if (!ids.add(track.id())) {
                throw new IllegalArgumentException("duplicate track id: " + track.id());
            }
        }
    }

    /** True once the station has exactly ten tracks. */
    public boolean releaseReady() {
        return tracks.size() == 10;
    }
}
