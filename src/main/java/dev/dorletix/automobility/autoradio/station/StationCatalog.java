/*
 * Holds 1 to 16 stations with unique ids, where any editable station must have the id custom.
 * merge collects stations from several catalogs, keeps the non-editable ones in order and appends
 * the single editable one last, then rebuilds through the constructor so duplicates and the count
 * limit are checked again. station looks an entry up by id.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable catalog of 1-16 stations with at most one editable station, which must have id custom. */
public record StationCatalog(int schemaVersion, List<StationDefinition> stations) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_STATION_COUNT = 16;

    public StationCatalog {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported station catalog schema");
        }
        stations = List.copyOf(Objects.requireNonNull(stations, "stations"));
        // The count must be between 1 and 16 inclusive.
        if (stations.isEmpty() || stations.size() > MAX_STATION_COUNT) {
            throw new IllegalArgumentException("station catalog must contain 1-16 stations");
        }
        var ids = new HashSet<String>();
        int editable = 0;
        for (StationDefinition station : stations) {
            Objects.requireNonNull(station, "station");
            if (!ids.add(station.id())) {
                throw new IllegalArgumentException("duplicate station id: " + station.id());
            }
            // A station is editable when its source is CUSTOM_FOLDER, and such a station fails
            // unless its id is custom.
            if (station.editable()) {
                ++editable;
                if (!station.id().equals("custom")) {
                    throw new IllegalArgumentException("the editable station must have stable id custom");
                }
            }
        }
        if (editable > 1) {
            throw new IllegalArgumentException("station catalog cannot contain multiple editable stations");
        }
    }

    /**
     * Merges station catalogs, placing the single Custom station as the final entry.
     * Duplicate station identifiers are rejected when the merged catalog is constructed.
     */
    public static StationCatalog merge(List<StationCatalog> catalogs) {
        Objects.requireNonNull(catalogs, "catalogs");
        var bundled = new ArrayList<StationDefinition>();
        // This tracks the editable station seen so far, so a second one from any catalog is
        // rejected.
        StationDefinition custom = null;
        for (StationCatalog catalog : catalogs) {
            Objects.requireNonNull(catalog, "catalog");
            for (StationDefinition station : catalog.stations()) {
                if (station.editable()) {
                    if (custom != null) {
                        throw new IllegalArgumentException("multiple catalogs provide the Custom station");
                    }
                    custom = station;
                } else {
                    bundled.add(station);
                }
            }
        }
        // A merge with no editable station fails, which includes merging an empty list.
        if (custom == null) {
            throw new IllegalArgumentException("merged station catalog is missing the Custom station");
        }
        // The editable station always comes last, and it counts toward the 16-station limit.
        bundled.add(custom);
        return new StationCatalog(CURRENT_SCHEMA_VERSION, bundled);
    }

    public StationDefinition station(String id) {
        Objects.requireNonNull(id, "id");
        // Returns null when absent, unlike the bundled track catalog's station lookup, which
        // throws.
        return stations.stream().filter(station -> station.id().equals(id)).findFirst().orElse(null);
    }
}
