// Stand-in for Minecraft's ItemOwner: whatever holds a rendered item.
package net.minecraft.world.entity;

public interface ItemOwner {
    /** The holding living entity, or null. */
    LivingEntity asLivingEntity();
}
