// Stand-in for Minecraft's ResourceKey: an id inside a named registry (dimensions, registries).
package net.minecraft.resources;

import java.util.Objects;

import net.minecraft.core.Registry;

/**
 * Every call builds a new record that compares by value, while Minecraft interns its keys.
 */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    public ResourceKey {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(identifier, "identifier");
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }
}
