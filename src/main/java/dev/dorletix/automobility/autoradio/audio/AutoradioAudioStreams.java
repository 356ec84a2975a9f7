package dev.dorletix.automobility.autoradio.audio;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;

/** Opens the radio's audio files as PCM streams: Ogg through the game's decoder, WAV through ours. */
public final class AutoradioAudioStreams {
    private AutoradioAudioStreams() {
    }

    public static AudioStream open(CustomTrack track) throws IOException {
        return open(track.path(), SharedAudioFormat.from(track.format()));
    }

    public static AudioStream open(Path path, SharedAudioFormat format) throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(format, "format");
        // Not following links keeps a file swapped for a link since the scan from being read.
        InputStream input = new BufferedInputStream(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS));
        if (format == SharedAudioFormat.OGG) {
            return openOgg(input);
        }
        try {
            return new WavAudioStream(input);
        } catch (IOException | RuntimeException failure) {
            closeAfter(input, failure);
            throw failure;
        }
    }

    /** Takes ownership of the input: it is closed here when decoding cannot start. */
    public static AudioStream openOgg(InputStream input) throws IOException {
        Objects.requireNonNull(input, "input");
        try {
            return new JOrbisAudioStream(input);
        } catch (IOException | RuntimeException failure) {
            closeAfter(input, failure);
            throw failure;
        }
    }

    private static void closeAfter(InputStream input, Exception failure) {
        try {
            input.close();
        } catch (IOException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }
}
