package dev.dorletix.automobility.autoradio.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Passes decoded PCM through untouched and reports how loud each buffer was. */
final class MeteredAudioStream implements AudioStream {
    private final AudioStream delegate;
    private final LevelListener listener;

    MeteredAudioStream(AudioStream delegate, LevelListener listener) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.listener = Objects.requireNonNull(listener, "listener");
        // The level below reads 16-bit little-endian samples, which is also what OpenAL is given.
        AudioFormatSupport.requireOpenAlPcm(delegate.getFormat(), "metered");
    }

    @Override
    public AudioFormat getFormat() {
        return delegate.getFormat();
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        ByteBuffer buffer = delegate.read(size);
        // Absolute reads leave the position and limit as the consumer expects them.
        int start = buffer.position();
        int samples = buffer.remaining() / 2;
        if (samples > 0) {
            double sumOfSquares = 0.0;
            for (int index = 0; index < samples; index++) {
                int offset = start + index * 2;
                short sample = (short) ((buffer.get(offset) & 0xFF) | (buffer.get(offset + 1) << 8));
                sumOfSquares += (double) sample * sample;
            }
            // Root mean square follows loudness better than the peak of a single sample.
            listener.level((float) Math.min(1.0, Math.sqrt(sumOfSquares / samples) / 32768.0));
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @FunctionalInterface
    interface LevelListener {
        /** Called on the decoding thread with a level in 0..1. */
        void level(float level);
    }
}
