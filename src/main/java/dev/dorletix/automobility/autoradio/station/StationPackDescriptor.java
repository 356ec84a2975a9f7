/*
 * Reads a pack mod's custom Fabric metadata entry into two catalog paths, rejecting anything but
 * an object with string members stationCatalog and trackCatalog. decode checks the object shape,
 * and stringMember pulls out each value. The compact constructor checks both paths, so a record
 * built directly is validated too, and each path must be a JSON file under assets/.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.Objects;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.metadata.CustomValue;

/** Canonical resource-relative catalogs advertised by an installed station pack. */
record StationPackDescriptor(String stationCatalogPath, String trackCatalogPath) {
    static final String METADATA_KEY = "automobility_autoradio:station_pack";
    /**
     * For example, "assets/pack/stations/stations.json" matches, while a path with a leading slash
     * does not.
     */
    private static final Pattern RESOURCE_PATH =
            Pattern.compile("assets/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json");

    StationPackDescriptor {
        stationCatalogPath = validPath(stationCatalogPath, "stationCatalog");
        trackCatalogPath = validPath(trackCatalogPath, "trackCatalog");
    }

    static StationPackDescriptor decode(CustomValue value) {
        Objects.requireNonNull(value, "value");
        if (value.getType() != CustomValue.CvType.OBJECT) {
            throw new IllegalArgumentException("station pack metadata must be an object");
        }
        CustomValue.CvObject object = value.getAsObject();
        return new StationPackDescriptor(
                stringMember(object, "stationCatalog"),
                stringMember(object, "trackCatalog"));
    }

    private static String stringMember(CustomValue.CvObject object, String key) {
        CustomValue value = object.get(key);
        // A missing key makes get return null and fails with the same message as a value of the
        // wrong type.
        if (value == null || value.getType() != CustomValue.CvType.STRING) {
            throw new IllegalArgumentException("station pack metadata requires string " + key);
        }
        return value.getAsString();
    }

    private static String validPath(String path, String field) {
        Objects.requireNonNull(path, field);
        // The pattern allows dots and slashes in the path, so "assets/pack/../other.json" matches
        // it and is rejected only by the ".." test.
        if (!RESOURCE_PATH.matcher(path).matches() || path.contains("..") || path.contains("//")) {
            throw new IllegalArgumentException("invalid station pack " + field + " path");
        }
        return path;
    }
}
