package dev.dorletix.automobility.autoradio.content;

import dev.dorletix.automobility.autoradio.server.AutoradioServer;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A placed speaker; settings and playback live in its block entity and on the server runtime. */
public final class BluetoothSpeakerBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * False while the redstone mode forbids playback; clients read it to refuse the speaker.
     */
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");
    public static final EnumProperty<SpeakerVisualState> STATUS =
            EnumProperty.create("status", SpeakerVisualState.class);

    public BluetoothSpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true)
                .setValue(STATUS, SpeakerVisualState.OFF));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, STATUS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The item's components may bring a redstone mode, so ENABLED is computed for the new place. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.getBlockEntity(pos) instanceof BluetoothSpeakerBlockEntity speaker) speaker.refreshRedstoneState();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BluetoothSpeakerBlockEntity(pos, state);
    }

    /**
     * The server answers with a snapshot that does not open the dashboard; the client selects the
     * speaker from it, so a plain use only connects. On the client side the hook does nothing.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        AutoradioServer.openSpeakerSettings(player, pos, false);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            boolean movedByPiston) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof BluetoothSpeakerBlockEntity speaker)) {
            return;
        }
        speaker.refreshRedstoneState();
        // A speaker muted by redstone stops for every listener, not only in its block state.
        if (!speaker.playbackAllowed()) {
            AutoradioServer.speakerDisabled(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        AutoradioServer.speakerRemoved(level, pos);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof BluetoothSpeakerBlockEntity speaker
                ? speaker.comparatorSignal()
                : 0;
    }
}
