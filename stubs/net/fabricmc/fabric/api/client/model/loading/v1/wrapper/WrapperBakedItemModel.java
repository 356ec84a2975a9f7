// Stand-in for Fabric's WrapperBakedItemModel: an item model that passes everything to the one it
// wraps unless a subclass overrides it.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public abstract class WrapperBakedItemModel implements ItemModel {
    protected final ItemModel wrapped;

    protected WrapperBakedItemModel(ItemModel wrapped) {
        this.wrapped = Objects.requireNonNull(wrapped, "wrapped");
    }

    @Override
    public void update(
            ItemStackRenderState state,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed) {
        wrapped.update(state, stack, resolver, displayContext, level, owner, seed);
    }
}
