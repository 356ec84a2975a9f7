/*
 * Mixin accessor that exposes the `SoundEngine`'s private `channelAccess` field, so autoradio code
 * can reach the engine's sound channels.
 */
package dev.dorletix.automobility.autoradio.mixin;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
  @Accessor("channelAccess")
  ChannelAccess automobilityAutoradio$getChannelAccess();
}
