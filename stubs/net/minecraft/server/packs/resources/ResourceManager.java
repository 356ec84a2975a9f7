// Stand-in for Minecraft's ResourceManager: ns:path resolves to assets/ns/path in any loaded mod.
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    /** The first mod (class path first, then <gameDir>/mods) holding the file wins. */
    public Optional<Resource> getResource(Identifier id) {
        String file = "assets/" + id.getNamespace() + "/" + id.getPath();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Optional<Path> path = mod.findPath(file);
            if (path.isPresent() && Files.isRegularFile(path.get())) {
                return Optional.of(new Resource(path.get()));
            }
        }
        return Optional.empty();
    }
}
