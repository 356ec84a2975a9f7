// Stand-in for Minecraft's BuiltInRegistries: blocks, items and block entity types (air and stone built in).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);

    static {
        // Blocks and Items never touch this class while initialising, so the order is safe.
        Registry.register(BLOCK, Identifier.withDefaultNamespace("air"), Blocks.AIR);
        Registry.register(BLOCK, Identifier.withDefaultNamespace("stone"), Blocks.STONE);
        Registry.register(ITEM, Identifier.withDefaultNamespace("air"), Items.AIR);
        Registry.register(ITEM, Identifier.withDefaultNamespace("stone"), Items.STONE);
    }

    private BuiltInRegistries() {
    }
}
