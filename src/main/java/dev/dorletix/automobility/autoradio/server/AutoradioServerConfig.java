package dev.dorletix.automobility.autoradio.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Server settings from server.json in the config root; absent keys keep their defaults. */
public record AutoradioServerConfig(
        boolean customTrackSharing,
        long maximumTrackBytes,
        int audibleRadiusBlocks,
        long uploadBytesPerSecond,
        long cacheBytes,
        int cacheEntries,
        int maximumConcurrentTransfers) {
    private static final String FILE_NAME = "server.json";
    private static final Gson GSON = new Gson();
    /** One upload chunk; the upload request refuses a rate that cannot carry one per second. */
    private static final long MINIMUM_UPLOAD_BYTES_PER_SECOND = 32_768L;

    /** Only values the runtime and its payloads can carry are accepted. */
    public AutoradioServerConfig {
        if (uploadBytesPerSecond < MINIMUM_UPLOAD_BYTES_PER_SECOND
                || uploadBytesPerSecond > SharedTrackUploadRequestPayload.MAXIMUM_TRANSFER_BYTES_PER_SECOND) {
            throw new IllegalArgumentException("uploadBytesPerSecond must be 32768 to 8388608");
        }
        if (audibleRadiusBlocks < SpeakerSettings.MIN_RADIUS_BLOCKS
                || audibleRadiusBlocks > SpeakerSettings.MAX_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("audibleRadiusBlocks must be 8 to 64");
        }
        if (maximumTrackBytes <= 0L || cacheBytes <= 0L || cacheEntries <= 0
                || maximumConcurrentTransfers <= 0) {
            throw new IllegalArgumentException("sizes and counts must be positive");
        }
    }

    /** 64 MiB tracks (the clients' own limit), a 512 MiB cache of at most 128 tracks. */
    static AutoradioServerConfig defaults() {
        return new AutoradioServerConfig(true, 64L * 1024L * 1024L, 32, 1_000_000L,
                512L * 1024L * 1024L, 128, 4);
    }

    /**
     * A missing file gives the defaults. A file that cannot be read, parsed or accepted is an
     * IOException rather than a silent fallback, since defaults may share more than the admin chose.
     */
    public static AutoradioServerConfig load(Path configRoot) throws IOException {
        Path file = configRoot.resolve(FILE_NAME);
        if (!Files.exists(file)) return defaults();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject merged = GSON.toJsonTree(defaults()).getAsJsonObject();
            JsonParser.parseReader(reader).getAsJsonObject().asMap().forEach(merged::add);
            // Decoded from text rather than the tree, so 1.5 is refused as an int instead of cut to 1.
            return GSON.fromJson(merged.toString(), AutoradioServerConfig.class);
        } catch (RuntimeException invalid) {
            // Gson reports wrong types as JsonParseException, a non-object file as
            // IllegalStateException and the constructor's rejection as a RuntimeException too.
            Throwable cause = invalid.getCause() != null ? invalid.getCause() : invalid;
            throw new IOException("invalid " + file + ": " + cause.getMessage(), invalid);
        }
    }
}
