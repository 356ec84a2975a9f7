package dev.dorletix.automobility.autoradio.sharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The remembered answer, per server key, to "play Custom audio shared by nearby players?". Reads
 * never wait for a write: a worker saves while the client thread asks.
 */
public final class SharedAudioConsentStore {
    private static final String FILE_NAME = "shared-audio-consent.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configRoot;
    /** Replaced whole after each successful save, never changed in place. */
    private volatile Map<String, Policy> policies = Map.of();

    public SharedAudioConsentStore(Path configRoot) {
        this.configRoot = Objects.requireNonNull(configRoot, "configRoot");
    }

    /** A missing file means every server asks; other values than ALLOW and DENY are skipped. */
    public synchronized void load() throws IOException {
        Path file = configRoot.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            policies = Map.of();
            return;
        }
        Map<String, Policy> loaded = new TreeMap<>();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().asMap().forEach((serverKey, value) -> {
                String name = value.isJsonPrimitive() ? value.getAsString() : "";
                if (name.equals(Policy.ALLOW.name()) || name.equals(Policy.DENY.name())) {
                    loaded.put(serverKey, Policy.valueOf(name));
                }
            });
        } catch (RuntimeException invalid) {
            // Gson reports malformed JSON as JsonParseException and a non-object as IllegalStateException.
            throw new IOException("invalid " + file + ": " + invalid.getMessage(), invalid);
        }
        policies = Map.copyOf(loaded);
    }

    public Policy policy(String serverKey) {
        return policies.getOrDefault(Objects.requireNonNull(serverKey, "serverKey"), Policy.ASK);
    }

    /**
     * Written at once through a temporary file and an atomic move; the new answer is visible only
     * once it is on disk, so a failed save changes nothing.
     */
    public synchronized void set(String serverKey, Policy policy) throws IOException {
        Objects.requireNonNull(serverKey, "serverKey");
        Objects.requireNonNull(policy, "policy");
        Map<String, Policy> next = new TreeMap<>(policies);
        // ASK is the default, so it is stored as no entry.
        if (policy == Policy.ASK) next.remove(serverKey);
        else next.put(serverKey, policy);
        JsonObject json = new JsonObject();
        next.forEach((key, value) -> json.addProperty(key, value.name()));
        Files.createDirectories(configRoot);
        Path temporary = Files.createTempFile(configRoot, FILE_NAME, ".tmp");
        try {
            Files.writeString(temporary, GSON.toJson(json), StandardCharsets.UTF_8);
            Files.move(temporary, configRoot.resolve(FILE_NAME),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
        policies = Map.copyOf(next);
    }

    /** Declared in the order the Custom station screen cycles through them. */
    public enum Policy {
        ASK,
        ALLOW,
        DENY
    }
}
