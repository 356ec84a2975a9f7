// Stand-in for the game's SoundManager: only its soundEngine field, read through the mod's
// accessor (implemented here as the Mixin would apply it).
package net.minecraft.client.sounds;

import dev.dorletix.automobility.autoradio.mixin.SoundManagerAccessor;

public class SoundManager implements SoundManagerAccessor {
    SoundEngine soundEngine = new SoundEngine();

    @Override
    public SoundEngine automobilityAutoradio$getSoundEngine() {
        return soundEngine;
    }

    /** The client's channels, for its tick, its {@code sound} command and its stop. */
    public ChannelAccess channels() {
        return soundEngine.channelAccess;
    }
}
