// Stand-in for Minecraft's Level: the common part of server and client levels (blocks, block entities, entities, time).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    // Only non-air blocks are stored; every other position is air.
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<BlockPos> powered = new HashSet<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The server of a server level; null on the client. */
    public abstract MinecraftServer getServer();

    public abstract Scoreboard getScoreboard();

    /**
     * Every position counts as loaded in this stub, whereas Minecraft answers false for positions
     * outside the world or in chunks that are not loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Positions holding a non-air block, in placement order. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Map.copyOf(blocks);
    }

    public List<BlockEntity> getBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /**
     * Sets the block; a new block that is an EntityBlock gets its block entity, a replaced one loses it.
     * On the server, flag 1 tells the six neighbours, and a replaced block hears affectNeighborsAfterRemoval.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        BlockEntity existing = blockEntities.get(at);
        if (old.getBlock() == state.getBlock()) {
            if (existing != null) {
                existing.setBlockState(state);
            }
        } else {
            if (existing != null) {
                blockEntities.remove(at);
                existing.setRemoved();
            }
            if (!clientSide && !old.isAir()) {
                old.affectNeighborsAfterRemoval((ServerLevel) this, at, false);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(at, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(at, created);
                    blockEntityAdded(created);
                }
            }
        }
        // Only flag 1 is read here, so the other flag bits, such as 2, which in Minecraft sends
        // the change to clients, have no effect in this stub.
        if (!clientSide && (flags & 1) != 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = at.relative(direction);
                BlockState neighbourState = getBlockState(neighbour);
                if (!neighbourState.isAir()) {
                    neighbourState.handleNeighborChanged(this, neighbour, state.getBlock(), false);
                }
            }
        }
        return true;
    }

    protected void blockEntityAdded(BlockEntity blockEntity) {
    }

    /** A redstone signal reaching the block at pos (set by the `power` line). */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Only positions marked through setPowered count as powered here, whereas Minecraft asks
        // the six neighbouring blocks for the redstone signal they give.
        return powered.contains(pos);
    }

    public void setPowered(BlockPos pos, boolean on) {
        if (on) {
            powered.add(pos.immutable());
        } else {
            powered.remove(pos);
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    /** Takes the entity out of this level, ending its rides. */
    public void removeEntity(Entity entity) {
        entity.stopRiding();
        entity.ejectPassengers();
        entities.remove(entity.getId());
    }

    /** Walks the ray in 1/32-block steps and stops in the first non-air block it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 ray = context.getTo().subtract(from);
        // Every non-air block is treated as a full cube and only sampled points are tested,
        // whereas Minecraft walks each block the ray crosses and tests its collision shape.
        int steps = (int) Math.ceil(Math.sqrt(ray.x * ray.x + ray.y * ray.y + ray.z * ray.z) * 32.0D) + 1;
        for (int step = 0; step <= steps; step++) {
            Vec3 point = from.add(ray.scale((double) step / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!getBlockState(pos).isAir()) {
                // The face is always UP and the point is the first sample inside the block,
                // whereas Minecraft reports the exact crossing point and the face the ray enters
                // through.
                return new BlockHitResult(point, Direction.UP, pos, false);
            }
        }
        Vec3 to = context.getTo();
        // A miss always faces UP here, whereas Minecraft gives it the direction nearest to the
        // reversed ray.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }
}
