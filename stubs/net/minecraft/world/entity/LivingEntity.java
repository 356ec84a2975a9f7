// Stand-in for Minecraft's LivingEntity: an entity with a main hand and an off hand.
package net.minecraft.world.entity;

import java.util.Objects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * This stub is concrete and keeps only the two hand stacks, while Minecraft's LivingEntity is
 * abstract and also keeps armor and other equipment slots.
 */
public class LivingEntity extends Entity implements ItemOwner {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public LivingEntity(Level level) {
        super(level);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }
}
