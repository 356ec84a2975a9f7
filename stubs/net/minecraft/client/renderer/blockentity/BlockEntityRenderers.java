// Stand-in for the game's BlockEntityRenderers: the registered renderer provider per block entity
// type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        // A null type or provider throws here, unlike the game's register, which puts either into
        // its hash map unchecked.
        PROVIDERS.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(provider, "provider"));
    }

    /** A new renderer for the type, or null when none was registered. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> create(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = PROVIDERS.get(type);
        return provider == null
                ? null
                : (BlockEntityRenderer<T, BlockEntityRenderState>) provider.create(new BlockEntityRendererProvider.Context());
    }
}
