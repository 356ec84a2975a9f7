/*
 * Remembers up to 32 of the player's own shared files by SHA-256 in an access-ordered map,
 * evicting the least recently used entry first. A lookup returns an entry only if its path is
 * still a regular file and not a symbolic link, and drops the entry otherwise. Every method is
 * synchronized.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Client-side registry of recently shared local files, keyed by SHA-256. */
public final class ClientSharedTrackRegistry {
    private static final int MAX_RECENT_TRACKS = 32;
    /**
     * Access order is enabled, so each get in find also marks the entry as recently used.
     */
    private final Map<String, Source> byHash = new LinkedHashMap<>(16, 0.75F, true);

    public synchronized void remember(SharedTrackDescriptor descriptor, Path source) {
        Objects.requireNonNull(descriptor, "descriptor");
        Path normalized = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        // Re-remembering a hash replaces its source path.
        byHash.put(descriptor.sha256(), new Source(descriptor, normalized));
        while (byHash.size() > MAX_RECENT_TRACKS) byHash.remove(byHash.keySet().iterator().next());
    }

    public synchronized Optional<Source> find(String sha256) {
        Source source = byHash.get(sha256);
        if (source != null && !Files.isSymbolicLink(source.path())
                && Files.isRegularFile(source.path(), LinkOption.NOFOLLOW_LINKS)) return Optional.of(source);
        if (source != null) byHash.remove(sha256);
        return Optional.empty();
    }

    public synchronized void clear() { byHash.clear(); }

    public record Source(SharedTrackDescriptor descriptor, Path path) { }
}
