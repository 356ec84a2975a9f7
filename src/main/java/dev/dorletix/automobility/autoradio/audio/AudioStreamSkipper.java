package dev.dorletix.automobility.autoradio.audio;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Starts a stream part-way in by decoding and dropping what comes before. */
final class AudioStreamSkipper {
    /** Frames decoded per step; small enough that an interrupt is noticed quickly. */
    private static final int STEP_FRAMES = 4096;

    private AudioStreamSkipper() {
    }

    /**
     * Drops whole frames worth the given milliseconds, or stops early at the end of the stream. A
     * decoder that hands back more than asked may carry the start a few milliseconds further.
     */
    static void skipTo(AudioStream stream, long millis) throws IOException {
        if (millis <= 0L) {
            return;
        }
        AudioFormat format = stream.getFormat();
        int frameSize = format.getFrameSize();
        if (frameSize <= 0 || !(format.getFrameRate() > 0F)) {
            throw new IOException("audio stream has no usable PCM frame rate");
        }
        long remaining = (long) (format.getFrameRate() * (double) millis / 1000.0) * frameSize;
        while (remaining > 0L) {
            // The caller cancels a superseded play by interrupting; give up the decode at once.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("audio skip interrupted");
            }
            int read = stream.read((int) Math.min(remaining, (long) STEP_FRAMES * frameSize)).remaining();
            if (read == 0) {
                return;
            }
            remaining -= read;
        }
    }
}
