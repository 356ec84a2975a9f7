package dev.dorletix.automobility.autoradio.sharing;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Verified shared tracks on disk, one file per hash, bounded in bytes and in files; the least
 * recently used go first. Thread-safe: lookups come from the game thread while a transfer worker
 * completes tracks.
 */
public final class SharedTrackCache {
    private static final String PARTIAL_SUFFIX = ".partial";
    private static final Pattern TRACK_FILE = Pattern.compile("[0-9a-f]{64}\\.(ogg|wav)");

    private final Path root;
    private final long maximumBytes;
    private final int maximumEntries;
    /** Access order: the first key is the least recently used file name. */
    private final Map<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long totalBytes;

    /** Tracks kept from earlier runs count as used in their modification order. */
    public SharedTrackCache(Path root, long maximumBytes, int maximumEntries) throws IOException {
        this.root = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
        if (maximumBytes <= 0L || maximumEntries <= 0) {
            throw new IllegalArgumentException("cache limits must be positive");
        }
        this.maximumBytes = maximumBytes;
        this.maximumEntries = maximumEntries;
        Files.createDirectories(this.root);
        record Existing(String name, long size, FileTime modified) { }
        List<Existing> existing = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(this.root)) {
            for (Path file : files) {
                BasicFileAttributes attributes = Files.readAttributes(
                        file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                String name = file.getFileName().toString();
                if (attributes.isRegularFile() && TRACK_FILE.matcher(name).matches()) {
                    existing.add(new Existing(name, attributes.size(), attributes.lastModifiedTime()));
                }
            }
        }
        existing.sort(Comparator.comparing(Existing::modified));
        for (Existing file : existing) {
            entries.put(file.name(), file.size());
            totalBytes += file.size();
        }
        // A smaller limit than last time takes effect at once.
        evictBeyondLimits(null);
    }

    /** The cached file for this track, counted as used, when present with the declared size. */
    public synchronized Optional<Path> find(SharedTrackDescriptor descriptor) throws IOException {
        String name = fileName(Objects.requireNonNull(descriptor, "descriptor"));
        Path file = root.resolve(name);
        // A file of another size is not this track; the next completed transfer replaces it.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) != descriptor.sizeBytes()) {
            return Optional.empty();
        }
        if (entries.get(name) == null) {
            entries.put(name, descriptor.sizeBytes());
            totalBytes += descriptor.sizeBytes();
        }
        return Optional.of(file);
    }

    /** A track that could never fit is refused before any byte is received. */
    public SharedTrackAssembler beginReceive(SharedTrackDescriptor descriptor) throws IOException {
        Objects.requireNonNull(descriptor, "descriptor");
        if (descriptor.sizeBytes() > maximumBytes) {
            throw new IOException("shared track is larger than the cache");
        }
        // The folder may have been deleted while the game runs.
        Files.createDirectories(root);
        Path partial = Files.createTempFile(root, descriptor.sha256().substring(0, 16) + "-", PARTIAL_SUFFIX);
        return new SharedTrackAssembler(this, descriptor, partial);
    }

    /** Partials left by transfers that never finished, for example before a crash. */
    public void removeStalePartials(Instant olderThan) throws IOException {
        Objects.requireNonNull(olderThan, "olderThan");
        try (DirectoryStream<Path> partials = Files.newDirectoryStream(root, "*" + PARTIAL_SUFFIX)) {
            for (Path partial : partials) {
                FileTime modified = Files.getLastModifiedTime(partial, LinkOption.NOFOLLOW_LINKS);
                if (modified.toInstant().isBefore(olderThan)) Files.deleteIfExists(partial);
            }
        }
    }

    /**
     * Called by a verified assembler. The move is atomic, so a reader never sees half a file; the
     * same bytes arriving twice just replace each other.
     */
    synchronized Path commit(SharedTrackDescriptor descriptor, Path partial) throws IOException {
        String name = fileName(descriptor);
        Path file = root.resolve(name);
        Files.move(partial, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        Long previous = entries.put(name, descriptor.sizeBytes());
        totalBytes += descriptor.sizeBytes() - (previous == null ? 0L : previous);
        evictBeyondLimits(name);
        return file;
    }

    private void evictBeyondLimits(String keep) {
        Iterator<Map.Entry<String, Long>> oldest = entries.entrySet().iterator();
        while ((totalBytes > maximumBytes || entries.size() > maximumEntries) && oldest.hasNext()) {
            Map.Entry<String, Long> entry = oldest.next();
            if (entry.getKey().equals(keep)) continue;
            try {
                Files.deleteIfExists(root.resolve(entry.getKey()));
            } catch (IOException ignored) {
                // An undeletable file costs disk only until the next start; the new track still counts.
            }
            totalBytes -= entry.getValue();
            oldest.remove();
        }
    }

    private static String fileName(SharedTrackDescriptor descriptor) {
        return descriptor.sha256() + "." + descriptor.format().name().toLowerCase(Locale.ROOT);
    }
}
