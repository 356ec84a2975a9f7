// Stand-in for Fabric's ModelLoadingPlugin: mods register plugins; each model load gives them a
// fresh context whose item model modifiers then see every item's model before it is baked.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ModelLoadingPlugin {
    List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    void initialize(Context context);

    static void register(ModelLoadingPlugin plugin) {
        PLUGINS.add(Objects.requireNonNull(plugin, "plugin"));
    }

    /** Runs every registered plugin against a new context, as one model load does. */
    static Context load() {
        Context context = new Context();
        for (ModelLoadingPlugin plugin : List.copyOf(PLUGINS)) {
            plugin.initialize(context);
        }
        return context;
    }

    final class Context {
        private final Event<ItemModelModifier> modifyItemModelBeforeBake = new Event<>(modifiers -> (model, context) -> {
            // Each modifier gets what the one before it returned.
            for (ItemModelModifier modifier : modifiers) {
                model = modifier.modifyItemModelBeforeBake(model, context);
            }
            return model;
        });

        private Context() {
        }

        public Event<ItemModelModifier> modifyItemModelBeforeBake() {
            return modifyItemModelBeforeBake;
        }
    }

    @FunctionalInterface
    interface ItemModelModifier {
        ItemModel.Unbaked modifyItemModelBeforeBake(ItemModel.Unbaked model, ItemModelContext context);
    }

    /** Which item the model being modified belongs to. */
    record ItemModelContext(Identifier itemId) {
        public ItemModelContext {
            Objects.requireNonNull(itemId, "itemId");
        }
    }
}
