/*
 * Holds a fixed station list and answers lookups by id and playability.
 */
package dev.dorletix.automobility.autoradio.runtime;

import java.util.List;
import java.util.Objects;

/** Immutable view of the runtime radio stations. */
public record RadioLibrarySnapshot(List<RadioStation> stations) {
    public RadioLibrarySnapshot {
        // List.copyOf makes a copy that later changes to the caller's list cannot affect, and it
        // rejects null entries.
        stations = List.copyOf(Objects.requireNonNull(stations, "stations"));
    }

    public RadioStation station(String id) {
        // A null id returns null instead of throwing, and with duplicate ids the first station
        // wins.
        return id == null ? null : stations.stream().filter(station -> station.id().equals(id)).findFirst().orElse(null);
    }

    public List<RadioStation> playableStations() {
        // Filtered again on every call, keeping the original list order.
        return stations.stream().filter(RadioStation::playable).toList();
    }
}
