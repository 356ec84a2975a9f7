/*
 * Mixin accessor that exposes the `SoundManager`'s private `soundEngine` field. Together with
 * `SoundEngineAccessor`, it reaches the engine's channels.
 */
package dev.dorletix.automobility.autoradio.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
  @Accessor("soundEngine")
  SoundEngine automobilityAutoradio$getSoundEngine();
}
