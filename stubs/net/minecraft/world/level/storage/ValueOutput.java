// Stand-in for Minecraft's ValueOutput: typed writes (CompoundTag implements it).
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putInt(String key, int value);
}
