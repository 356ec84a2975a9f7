/*
 * Decodes WAV data through Java Sound into signed little-endian 16-bit PCM, keeping the source's
 * sample rate and channel count. It serves this to Minecraft's streaming interface in buffers that
 * hold whole frames. The constructor converts only when the source format differs, then checks the
 * result with AudioFormatSupport. read fills a direct buffer by copying through a reused transfer
 * array until the buffer is full or the stream ends.
 */
package dev.dorletix.automobility.autoradio.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/** WAV stream converted to signed little-endian 16-bit PCM. */
final class WavAudioStream implements AudioStream {
    private final AudioInputStream stream;
    private final AudioFormat format;
    /**
     * Reused for every read so that copying does not allocate a new array each time.
     */
    private byte[] transfer = new byte[16 * 1024];

    WavAudioStream(InputStream input) throws IOException {
        Objects.requireNonNull(input, "input");
        try {
            AudioInputStream source = AudioSystem.getAudioInputStream(input instanceof BufferedInputStream buffered
                    ? buffered : new BufferedInputStream(input));
            AudioFormat sourceFormat = source.getFormat();
            // Each frame is the channel count times 2 bytes, and the frame rate equals the sample
            // rate: 44.1 kHz stereo gives 4-byte frames.
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sourceFormat.getSampleRate(),
                    16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2,
                    sourceFormat.getSampleRate(), false);
            stream = sourceFormat.matches(target)
                    ? source : AudioSystem.getAudioInputStream(target, source);
            format = stream.getFormat();
            AudioFormatSupport.requireOpenAlPcm(format, "WAV");
        } catch (UnsupportedAudioFileException | IllegalArgumentException exception) {
            try {
                input.close();
            } catch (IOException closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw new IOException("unsupported WAV encoding", exception);
        }
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int requestedBytes) throws IOException {
        int capacity = AudioFormatSupport.alignedCapacity(requestedBytes, format.getFrameSize());
        ByteBuffer output = BufferUtils.createByteBuffer(capacity);
        while (output.hasRemaining()) {
            // Each chunk is trimmed to whole frames: 10 bytes remaining with 4-byte frames reads
            // 8. If less than one frame remains, the loop stops.
            int amount = Math.min(output.remaining(), transfer.length);
            amount -= amount % format.getFrameSize();
            if (amount <= 0) {
                break;
            }
            int read = stream.read(transfer, 0, amount);
            // At end of stream the partly filled buffer is returned; it may be empty.
            if (read < 0) {
                break;
            }
            if (read == 0) {
                // AudioInputStream may return a momentary zero; keep asking.
                continue;
            }
            output.put(transfer, 0, read);
        }
        // Flipping limits the buffer to the bytes actually written, starting from position zero.
        return output.flip();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
