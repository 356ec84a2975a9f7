/*
 * Bundles the merged station and track catalogs with the contributing pack mod ids and their
 * diagnostics, copying both lists so the record cannot change afterwards.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.List;
import java.util.Objects;

/** Merged station and track catalogs, the contributing pack mod ids and per-pack diagnostics. */
public record InstalledStationPacks(
        StationCatalog stations,
        BundledTrackCatalog tracks,
        List<String> packModIds,
        List<Diagnostic> diagnostics
) {
    public InstalledStationPacks {
        Objects.requireNonNull(stations, "stations");
        Objects.requireNonNull(tracks, "tracks");
        // List.copyOf also throws on null elements inside either list.
        packModIds = List.copyOf(Objects.requireNonNull(packModIds, "packModIds"));
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    /** A non-blank message about one station pack. */
    public record Diagnostic(String modId, String message) {
        public Diagnostic {
            // Stripping comes before the emptiness test, so whitespace-only values are rejected.
            modId = Objects.requireNonNull(modId, "modId").strip();
            message = Objects.requireNonNull(message, "message").strip();
            if (modId.isEmpty() || message.isEmpty()) {
                throw new IllegalArgumentException("invalid station-pack diagnostic");
            }
        }
    }
}
