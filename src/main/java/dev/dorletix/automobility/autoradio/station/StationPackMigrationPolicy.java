/*
 * Decides whether a mod id and version identify a legacy preview build of the official station
 * pack, which requires the exact official id and a 0.1.0 version.
 */
package dev.dorletix.automobility.autoradio.station;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Recognizes legacy preview versions of the official station pack by its mod id
 * and version.
 */
public final class StationPackMigrationPolicy {
    public static final String OFFICIAL_STATIONS_MOD_ID = "automobility_autoradio_dorletix_stations";

    /**
     * Matches the whole string "0.1.0" with an optional "+" suffix that has no whitespace, so
     * "0.1.0+build" matches but "0.1.1" does not.
     */
    private static final Pattern LEGACY_PREVIEW_VERSION = Pattern.compile("0\\.1\\.0(?:\\+[^\\s]+)?");

    private StationPackMigrationPolicy() {
    }

    /**
     * Null arguments throw NullPointerException naming the parameter.
     */
    public static boolean isLegacyOfficialPack(String modId, String version) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(version, "version");
        return OFFICIAL_STATIONS_MOD_ID.equals(modId)
                && LEGACY_PREVIEW_VERSION.matcher(version).matches();
    }
}
