/*
 * Exercises the audio layer: format checks in AudioFormatSupport, WAV decoding and conversion,
 * skipping by time, and opening files by format through AutoradioAudioStreams. Inputs come from
 * classpath files under /audio, from WAV files that AudioSystem writes into the temporary
 * directory, and from a text blob that is no audio. The drain helper sums every chunk until an
 * empty buffer comes back, so its count covers only what the test had not already read.
 * TrackedInput records close() so tests can check that a failed open releases its stream.
 */
package dev.dorletix.automobility.autoradio.audio;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import net.minecraft.client.sounds.AudioStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioStreamsTest {
    /**
     * Bytes with no audio header, used where a decoder must fail and close its input.
     */
    private static final byte[] TEXT = "plain text, not audio at all".getBytes();

    @TempDir
    Path dir;

    private static Path resource(String name) throws Exception {
        return Path.of(AudioStreamsTest.class.getResource("/audio/" + name).toURI());
    }

    private static WavAudioStream tone() throws Exception {
        return new WavAudioStream(Files.newInputStream(resource("Test Artist - Tone.wav")));
    }

    /**
     * Asks for 4096 bytes at a time and stops at the first empty buffer, which is taken as the end
     * of the stream.
     */
    private static long drain(AudioStream stream) throws IOException {
        long total = 0;
        for (ByteBuffer chunk; (chunk = stream.read(4096)).hasRemaining(); ) {
            total += chunk.remaining();
        }
        return total;
    }

    /**
     * Writes frames of silence as a WAV file named by channel count, so two calls with the same
     * count write the same file; 800 mono 8-bit frames give 800 data bytes.
     */
    private Path wav(AudioFormat format, int frames) throws IOException {
        Path file = dir.resolve(format.getChannels() + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * format.getFrameSize()]), format, frames),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /**
     * close() only sets the flag and leaves the buffer readable.
     */
    private static final class TrackedInput extends ByteArrayInputStream {
        boolean closed;

        TrackedInput(byte[] bytes) {
            super(bytes);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void formatSupportTakesOnlySigned16BitLittleEndianMonoOrStereo() {
        // Only signed 16-bit little-endian mono or stereo passes; the loop must reject big-endian
        // stereo, 8-bit mono and an unspecified sample rate.
        AudioFormatSupport.requireOpenAlPcm(new AudioFormat(44100, 16, 1, true, false), "mono");
        for (AudioFormat bad : List.of(new AudioFormat(44100, 16, 2, true, true), new AudioFormat(44100, 8, 1, true, false),
                new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 2, true, false))) {
            assertThrows(IllegalArgumentException.class, () -> AudioFormatSupport.requireOpenAlPcm(bad, "x"), bad.toString());
        }
        // The size is rounded down to a multiple of the alignment, with one unit as the minimum:
        // 11 with 4 gives 8, 3 with 4 gives 4, and an alignment of 0 is refused.
        assertEquals(8, AudioFormatSupport.alignedCapacity(11, 4));
        assertEquals(4, AudioFormatSupport.alignedCapacity(3, 4));
        assertThrows(IllegalArgumentException.class, () -> AudioFormatSupport.alignedCapacity(8, 0));
    }

    @Test
    void wavDecodesWholeFramesConvertsToSigned16BitAndRejectsTheRest() throws Exception {
        try (WavAudioStream tone = tone()) {
            assertTrue(new AudioFormat(22050, 16, 2, true, false).matches(tone.getFormat()));
            // The tone is stereo 16-bit, 4 bytes a frame, so a request for 4098 bytes returns 4096
            // and never splits a frame.
            assertEquals(4096, tone.read(4098).remaining());
            // The tone holds 88200 bytes, 22050 frames of 4 bytes, and drain sees what is left
            // after the first 4096.
            assertEquals(88200 - 4096, drain(tone));
        }
        try (WavAudioStream bytes = new WavAudioStream(Files.newInputStream(wav(new AudioFormat(8000, 8, 1, false, false), 800)))) {
            assertTrue(new AudioFormat(8000, 16, 1, true, false).matches(bytes.getFormat()));
            // Unsigned 8-bit samples come out as signed 16-bit, so 800 one-byte frames become 1600
            // bytes.
            assertEquals(1600, drain(bytes));
        }
        // Text and a three-channel WAV must both fail with the same message and close the input
        // they were given.
        for (byte[] data : List.of(TEXT, Files.readAllBytes(wav(new AudioFormat(8000, 16, 3, true, false), 10)))) {
            TrackedInput input = new TrackedInput(data);
            assertEquals("unsupported WAV encoding", assertThrows(IOException.class, () -> new WavAudioStream(input)).getMessage());
            assertTrue(input.closed);
        }
    }

    @Test
    void skipperDropsTheFramesOfTheGivenTimeAndStopsAtTheEnd() throws Exception {
        try (WavAudioStream tone = tone()) {
            // 500 ms at 22050 frames of 4 bytes skips 44100 bytes and leaves 88200 − 44100 =
            // 44100.
            AudioStreamSkipper.skipTo(tone, 500);
            assertEquals(44100, drain(tone));
        }
        try (WavAudioStream tone = tone()) {
            // A time past the end stops at the end without error, leaving nothing to drain.
            AudioStreamSkipper.skipTo(tone, 5_000);
            assertEquals(0, drain(tone));
            // With the interrupt flag set, skipTo throws; finally clears the flag so it does not
            // reach later tests on this thread.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, () -> AudioStreamSkipper.skipTo(tone, 1));
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    void streamsOpenByFormatRefuseLinksAndCloseWhatCannotBeDecoded() throws Exception {
        // The file is copied into the temporary directory, so the symbolic link below has a
        // regular file to point at.
        Path tone = Files.copy(resource("Test Artist - Tone.wav"), dir.resolve("tone.wav"));
        try (AudioStream chime = AutoradioAudioStreams.open(resource("Test Artist - Chime.ogg"), SharedAudioFormat.OGG)) {
            AudioFormatSupport.requireOpenAlPcm(chime.getFormat(), "ogg");
            assertTrue(drain(chime) > 0);
        }
        try (AudioStream wav = AutoradioAudioStreams.open(new CustomTrack(tone, 88244, "Tone", "", CustomTrack.Format.WAV))) {
            assertEquals(88200, drain(wav));
        }
        // The format argument picks the decoder, so opening a WAV as OGG must fail.
        assertThrows(IOException.class, () -> AutoradioAudioStreams.open(tone, SharedAudioFormat.OGG));
        Path link = Files.createSymbolicLink(dir.resolve("link.wav"), tone);
        // The link is refused even though its target decodes when opened directly.
        assertThrows(IOException.class, () -> AutoradioAudioStreams.open(link, SharedAudioFormat.WAV));
        TrackedInput notOgg = new TrackedInput(TEXT);
        // openOgg on bytes that are not Ogg must fail and close the stream it was given.
        assertThrows(IOException.class, () -> AutoradioAudioStreams.openOgg(notOgg));
        assertTrue(notOgg.closed);
    }
}
