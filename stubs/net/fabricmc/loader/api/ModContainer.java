// Stand-in for Fabric Loader's ModContainer: a mod's metadata and its root folder (or jar root).
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final List<Path> rootPaths;

    ModContainer(ModMetadata metadata, List<Path> rootPaths) {
        this.metadata = metadata;
        this.rootPaths = List.copyOf(rootPaths);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public List<Path> getRootPaths() {
        return rootPaths;
    }

    /** The file or folder at a path relative to the mod's root, when it exists. */
    public Optional<Path> findPath(String file) {
        for (Path root : rootPaths) {
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            if (Files.exists(path)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }
}
