// Stand-in for the game's Options: only the sound category volumes (1.0 unless set).
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.sounds.SoundSource;

public final class Options {
    private final Map<SoundSource, Float> volumes = new HashMap<>();

    /** The category's volume times the master volume. */
    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1F);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(Objects.requireNonNull(source, "source"), 1F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(Objects.requireNonNull(source, "source"), Math.clamp(volume, 0F, 1F));
    }
}
