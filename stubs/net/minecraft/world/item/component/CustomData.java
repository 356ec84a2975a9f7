// Stand-in for Minecraft's CustomData: a component holding a private copy of a CompoundTag.
package net.minecraft.world.item.component;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/**
 * Only creation, copying and equality exist here; Minecraft's CustomData also offers EMPTY.
 */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(Objects.requireNonNull(tag, "tag").copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && data.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
