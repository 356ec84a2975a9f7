// Stand-in for the game's ItemModelResolver: the baked item model of every registered item, each
// made from the item's own model and passed through the mods' item model modifiers first.
package net.minecraft.client.renderer.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class ItemModelResolver {
    private final Map<Identifier, ItemModel> models;

    private ItemModelResolver(Map<Identifier, ItemModel> models) {
        this.models = models;
    }

    /** A model load: plugins run, then every registered item's model is modified, resolved and baked. */
    public static ItemModelResolver bakeAll() {
        ModelLoadingPlugin.Context plugins = ModelLoadingPlugin.load();
        Map<Identifier, ItemModel> baked = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM.values()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            ItemModel.Unbaked unbaked = new CuboidItemModelWrapper.Unbaked(
                    Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()), Optional.empty(), List.of());
            unbaked = plugins.modifyItemModelBeforeBake().invoker()
                    .modifyItemModelBeforeBake(unbaked, new ModelLoadingPlugin.ItemModelContext(id));
            // The stand-in keeps no model files, so dependencies are only named, never loaded.
            unbaked.resolveDependencies(dependency -> { });
            baked.put(id, unbaked.bake(new ItemModel.BakingContext(), new Matrix4f()));
        }
        return new ItemModelResolver(baked);
    }

    /** Fills {@code state} with what the stack's item model picks; nothing for an unknown item. */
    public void updateForTopItem(
            ItemStackRenderState state,
            ItemStack stack,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed) {
        state.clear();
        ItemModel model = models.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (model != null) {
            model.update(state, stack, this, displayContext, level, owner, seed);
        }
    }
}
