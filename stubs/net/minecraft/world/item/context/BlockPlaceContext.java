// Stand-in for Minecraft's BlockPlaceContext: who places a block where, and which way they look.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos clickedPos;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, Player player, BlockPos clickedPos, Direction horizontalDirection) {
        this.level = level;
        this.player = player;
        this.clickedPos = clickedPos;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    /** The horizontal way the placer looks. */
    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
