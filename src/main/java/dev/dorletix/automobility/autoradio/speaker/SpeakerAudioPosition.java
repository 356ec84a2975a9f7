/*
 * Computes where a speaker's sound plays from: the block centre for any block, moved toward the
 * front face when the block is a Bluetooth speaker.
 */
package dev.dorletix.automobility.autoradio.speaker;

import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Places the sound at the speaker's front face; any other block uses its centre. */
public final class SpeakerAudioPosition {
    private SpeakerAudioPosition() {}

    public static Vec3 at(BlockGetter level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (!AutoradioContent.isBluetoothSpeaker(state)) return Vec3.atCenterOf(position);
        Direction facing = state.getValue(BluetoothSpeakerBlock.FACING);
        // The vertical step is ignored. Facing north (stepZ -1) gives an offset of (0, -0.05,
        // -0.48), which is 0.02 inside the face and slightly below centre.
        return Vec3.atCenterOf(position)
                .add(facing.getStepX() * 0.48D, -0.05D, facing.getStepZ() * 0.48D);
    }
}
