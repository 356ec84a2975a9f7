// Stand-in for the game's ItemModel: a baked item model fills a render state for one stack; its
// Unbaked form resolves dependencies and bakes.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public interface ItemModel {
    void update(
            ItemStackRenderState state,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed);

    interface Unbaked extends ResolvableModel {
        ItemModel bake(BakingContext context, Matrix4fc transformation);
    }

    /** What baking draws on; the stand-in's carries nothing. */
    final class BakingContext {
    }
}
