// Stand-in for the game's SoundEngine: only its channelAccess field, read through the mod's
// accessor (implemented here as the Mixin would apply it).
package net.minecraft.client.sounds;

import dev.dorletix.automobility.autoradio.mixin.SoundEngineAccessor;

public class SoundEngine implements SoundEngineAccessor {
    ChannelAccess channelAccess = new ChannelAccess();

    @Override
    public ChannelAccess automobilityAutoradio$getChannelAccess() {
        return channelAccess;
    }
}
