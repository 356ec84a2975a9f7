// Stand-in for Fabric's WrapperUnbakedItemModel: an unbaked item model that passes resolving and
// baking to the one it wraps unless a subclass overrides them.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

import java.util.Objects;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.resources.model.ResolvableModel;

import org.joml.Matrix4fc;

public abstract class WrapperUnbakedItemModel implements ItemModel.Unbaked {
    protected final ItemModel.Unbaked wrapped;

    protected WrapperUnbakedItemModel(ItemModel.Unbaked wrapped) {
        this.wrapped = Objects.requireNonNull(wrapped, "wrapped");
    }

    @Override
    public void resolveDependencies(ResolvableModel.Resolver resolver) {
        wrapped.resolveDependencies(resolver);
    }

    @Override
    public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
        return wrapped.bake(context, transformation);
    }
}
