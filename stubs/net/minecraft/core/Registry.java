// Stand-in for Minecraft's Registry: ids to values and back, in registration order.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /** Returns the value itself; an id or value registered twice throws. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "value");
        synchronized (registry) {
            if (registry.byId.containsKey(id) || registry.byValue.containsKey(value)) {
                throw new IllegalStateException("already registered in " + registry.key.identifier() + ": " + id);
            }
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** The value for id, or null. */
    public synchronized T getValue(Identifier id) {
        return byId.get(id);
    }

    /** The id of value, or null when it is not registered. */
    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }

    public synchronized Collection<T> values() {
        return List.copyOf(byId.values());
    }
}
