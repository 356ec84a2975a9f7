// Stand-in for the game's CuboidItemModelWrapper: an item model drawn from one block or item
// model; updating it picks that model.
package net.minecraft.client.renderer.item;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public final class CuboidItemModelWrapper implements ItemModel {
    private final Identifier model;

    private CuboidItemModelWrapper(Identifier model) {
        this.model = model;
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
        // Only the model id is recorded; the game's wrapper fills a layer with the baked quads,
        // tints and transform.
        state.pick(model);
    }

    /** The model id and, unused by the stand-in, a transformation and tints. */
    public record Unbaked(Identifier model, Optional<?> transformation, List<?> tints) implements ItemModel.Unbaked {
        public Unbaked {
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(transformation, "transformation");
            Objects.requireNonNull(tints, "tints");
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            resolver.markDependency(model);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            return new CuboidItemModelWrapper(model);
        }
    }
}
