// Stand-in for Minecraft's CompoundTag: a map of int, long, float, string and nested compound values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CompoundTag implements ValueInput, ValueOutput {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    /** Keys in insertion order with Integer, Long, Float, String or CompoundTag values (read-only view). */
    public Map<String, Object> entries() {
        return java.util.Collections.unmodifiableMap(values);
    }

    public void put(String key, CompoundTag value) {
        values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    @Override
    public void putString(String key, String value) {
        values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    @Override
    public void putLong(String key, long value) {
        values.put(Objects.requireNonNull(key, "key"), value);
    }

    @Override
    public void putFloat(String key, float value) {
        values.put(Objects.requireNonNull(key, "key"), value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(Objects.requireNonNull(key, "key"), value);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String value ? value : fallback;
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Long value ? value : fallback;
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return values.get(key) instanceof Float value ? value : fallback;
    }

    @Override
    public int getIntOr(String key, int fallback) {
        // Only a stored Integer is read here, and the long and float getters likewise match only
        // their own boxed type, so any other number kind gives the fallback; the game's
        // CompoundTag converts any numeric tag to the kind asked for.
        return values.get(key) instanceof Integer value ? value : fallback;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
