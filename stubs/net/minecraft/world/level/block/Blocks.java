// Stand-in for Minecraft's Blocks: the built-in blocks (air and stone).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F));

    private Blocks() {
    }
}
