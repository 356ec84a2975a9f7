// Stand-in for Minecraft's Item: a registered item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class Item {
    public Item(Properties properties) {
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        public Properties stacksTo(int maxStackSize) {
            return this;
        }

        /** The host looks items up by their registry id, so the key is not kept. */
        public Properties setId(ResourceKey<Item> id) {
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            return this;
        }
    }
}
