// Stand-in for the game's OpenAL source: keeps what was set on it and pulls PCM from its stream
// each client tick while playing, so a stream's end stops it as a real source would.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

public final class Channel {
    // Touched only on the sound thread (ChannelAccess runs every call there).
    private AudioStream stream;
    private boolean playing;
    private boolean paused;
    private volatile boolean stopped;
    private float volume = 1F;
    private float pitch = 1F;
    private boolean looping;
    private boolean relative;
    private Vec3 position = Vec3.ZERO;
    private float attenuation;
    private long bytesRead;

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        playing = false;
        // The source owns its stream, as the game's streaming channel does.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    public void setSelfPosition(Vec3 position) {
        this.position = position;
    }

    public void linearAttenuation(float distance) {
        attenuation = distance;
    }

    public void disableAttenuation() {
        attenuation = 0F;
    }

    public boolean stopped() {
        return stopped;
    }

    /** One client tick of playback: 1/20 s of PCM, and a stop at the stream's end or on an error. */
    public void tick() {
        if (stopped || !playing || paused || stream == null) {
            return;
        }
        AudioFormat format = stream.getFormat();
        int frameSize = Math.max(1, format.getFrameSize());
        int wanted = Math.max(frameSize, Math.round(format.getFrameRate() / 20F) * frameSize);
        int got = 0;
        try {
            while (got < wanted) {
                ByteBuffer buffer = stream.read(wanted - got);
                if (buffer.remaining() == 0) {
                    stop();
                    return;
                }
                got += buffer.remaining();
                bytesRead += buffer.remaining();
            }
        } catch (IOException exception) {
            stop();
        }
    }

    /** One line for the client's {@code sound} command. */
    public String describe() {
        String state = stopped ? "stopped" : !playing ? "idle" : paused ? "paused" : "playing";
        String place = relative
                ? "relative"
                : String.format(Locale.ROOT, "at %.2f %.2f %.2f attenuation %s", position.x, position.y, position.z,
                        attenuation > 0F ? String.format(Locale.ROOT, "%.1f", attenuation) : "none");
        String format = stream == null ? "no stream" : describe(stream.getFormat());
        return String.format(Locale.ROOT, "%s volume %.3f pitch %.2f looping %s %s %s read %d",
                state, volume, pitch, looping, place, format, bytesRead);
    }

    private static String describe(AudioFormat format) {
        return String.format(Locale.ROOT, "%s %.0f Hz %d ch %d bit %s", format.getEncoding(), format.getSampleRate(),
                format.getChannels(), format.getSampleSizeInBits(), format.isBigEndian() ? "BE" : "LE");
    }
}
