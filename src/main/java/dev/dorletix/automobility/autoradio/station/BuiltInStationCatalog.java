/*
 * Loads the station catalog JSON packaged with the mod and decodes it with Gson into a
 * StationCatalog. loadRequired opens the classpath resource and hands it to load. It turns a
 * missing resource, malformed JSON or a rejected value into an IllegalStateException, so startup
 * fails at once.
 */
package dev.dorletix.automobility.autoradio.station;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Loads the station catalog packaged with the mod. */
public final class BuiltInStationCatalog {
    public static final String RESOURCE = "/assets/automobility_autoradio/stations/stations.json";
    private static final Gson GSON = new Gson();

    private BuiltInStationCatalog() {
    }

    /** Fails hard when the packaged catalog is missing or malformed. */
    public static StationCatalog loadRequired() {
        // The leading slash makes the path absolute on the classpath rather than relative to the
        // class's package.
        try (var input = AutomobilityAutoradio.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("missing station catalog resource " + RESOURCE);
            }
            return load(input);
        } catch (IOException failure) {
            throw new IllegalStateException("could not close station catalog resource", failure);
        }
    }

    static StationCatalog load(InputStream input) {
        Objects.requireNonNull(input, "input");
        try {
            StationCatalog catalog = GSON.fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8),
                    StationCatalog.class);
            // Gson yields null for an empty document, and that case fails here with the given
            // message.
            return Objects.requireNonNull(catalog, "station catalog decoded to null");
        } catch (JsonParseException | IllegalArgumentException failure) {
            throw new IllegalStateException("invalid packaged station catalog", failure);
        }
    }
}
