// Stand-in for Minecraft's ServerChunkCache: only blockChanged is called.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public final class ServerChunkCache {
    /** Nothing to queue: each connection compares the level with what its client has every tick. */
    public void blockChanged(BlockPos pos) {
    }
}
