// Stand-in for Minecraft's SoundType: a block's sound set (only named here).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();

    private SoundType() {
    }
}
