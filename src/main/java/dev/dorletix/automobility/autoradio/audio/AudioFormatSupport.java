package dev.dorletix.automobility.autoradio.audio;

import java.util.Objects;

import javax.sound.sampled.AudioFormat;

/** The one PCM layout the radio feeds to OpenAL and meters: signed 16-bit little-endian. */
final class AudioFormatSupport {
    private AudioFormatSupport() {
    }

    /** Mono or stereo only, as OpenAL's 16-bit buffer formats take no more channels. */
    static void requireOpenAlPcm(AudioFormat format, String label) {
        Objects.requireNonNull(format, "format");
        float rate = format.getSampleRate();
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())
                || format.getSampleSizeInBits() != 16
                || format.isBigEndian()
                || (format.getChannels() != 1 && format.getChannels() != 2)
                || format.getFrameSize() != format.getChannels() * 2
                || !Float.isFinite(rate) || rate <= 0F) {
            throw new IllegalArgumentException(label + " audio is not signed 16-bit little-endian mono or stereo PCM");
        }
    }

    /** Rounds a request down to whole frames, but never below one frame. */
    static int alignedCapacity(int requested, int frameSize) {
        if (frameSize <= 0) {
            throw new IllegalArgumentException("frame size must be positive");
        }
        return Math.max(frameSize, requested - requested % frameSize);
    }
}
