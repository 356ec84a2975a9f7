package dev.dorletix.automobility.autoradio.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** User-local radio volumes per emitter kind, kept in {@code client.json} in the config root. */
public final class ClientRadioPreferences {
    private static final Logger LOGGER = LoggerFactory.getLogger("automobility_autoradio/preferences");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "client.json";
    private static final float DEFAULT_VOLUME = 0.82F;

    private final Path file;
    private final Map<RadioEmitterKind, Float> volumes = new EnumMap<>(RadioEmitterKind.class);

    private ClientRadioPreferences(Path file) {
        this.file = file;
    }

    /**
     * A missing or unreadable file, or a bad entry in it, leaves those volumes at their default,
     * so a broken file never keeps the radio from starting.
     */
    public static ClientRadioPreferences load(Path configRoot) {
        ClientRadioPreferences preferences = new ClientRadioPreferences(
                Objects.requireNonNull(configRoot, "configRoot").resolve(FILE_NAME));
        if (!Files.isRegularFile(preferences.file)) {
            return preferences;
        }
        try (Reader reader = Files.newBufferedReader(preferences.file)) {
            JsonElement volumes = JsonParser.parseReader(reader).getAsJsonObject().get("volumes");
            if (volumes != null && volumes.isJsonObject()) {
                for (RadioEmitterKind kind : RadioEmitterKind.values()) {
                    JsonElement value = volumes.getAsJsonObject().get(key(kind));
                    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                            && Float.isFinite(value.getAsFloat())) {
                        preferences.setVolume(kind, value.getAsFloat());
                    }
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException failure) {
            LOGGER.warn("Could not read radio preferences {}; using defaults", preferences.file, failure);
        }
        return preferences;
    }

    public float volumeFor(RadioEmitterKind kind) {
        return volumes.getOrDefault(Objects.requireNonNull(kind, "kind"), DEFAULT_VOLUME);
    }

    /** Values outside 0..1 are clamped; a non-finite one is rejected. */
    public void setVolume(RadioEmitterKind kind, float volume) {
        Objects.requireNonNull(kind, "kind");
        if (!Float.isFinite(volume)) throw new IllegalArgumentException("radio volume must be finite");
        volumes.put(kind, Math.clamp(volume, 0.0F, 1.0F));
    }

    /**
     * Writes a temporary file and moves it over the old one, so a crash mid-write keeps the
     * previous preferences. A failure is only logged: the volumes stay in memory.
     */
    public void save() {
        JsonObject stored = new JsonObject();
        for (RadioEmitterKind kind : RadioEmitterKind.values()) {
            stored.addProperty(key(kind), volumeFor(kind));
        }
        JsonObject root = new JsonObject();
        root.add("volumes", stored);
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(temporary, GSON.toJson(root));
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            LOGGER.warn("Could not save radio preferences {}", file, failure);
        }
    }

    private static String key(RadioEmitterKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }
}
