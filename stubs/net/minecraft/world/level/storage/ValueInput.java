// Stand-in for Minecraft's ValueInput: typed reads with defaults (CompoundTag implements it).
package net.minecraft.world.level.storage;

public interface ValueInput {
    String getStringOr(String key, String fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    int getIntOr(String key, int fallback);
}
