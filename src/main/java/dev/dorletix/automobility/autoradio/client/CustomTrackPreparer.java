/*
 * Turns a local custom track into a SharedTrackDescriptor: it decodes the whole file to measure
 * its duration, then passes that to SharedTrackHasher.describe. Results are kept in a small
 * least-recently-used cache keyed by a file fingerprint. prepare fingerprints the file before and
 * after the work and discards the result if anything changed in between. The cache lock is held
 * only for the lookup and the insert, so two threads that miss on the same file may both do the
 * full work.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.audio.AutoradioAudioStreams;
import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackHasher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Measures and hashes local custom tracks before they are shared with nearby players.
 */
final class CustomTrackPreparer {
    private static final int MAX_CACHED_TRACKS = 16;

    private static final int READ_BYTES = 64 * 1024;
    private final Map<Fingerprint, SharedTrackDescriptor> cache = new LinkedHashMap<>(
            MAX_CACHED_TRACKS, 0.75f, true);

    SharedTrackDescriptor prepare(CustomTrack track) throws IOException {
        Fingerprint before = Fingerprint.capture(track);
        // 67,108,864 bytes is 64 MiB; the check uses the size just read from disk, before any
        // cache lookup.
        if (before.sizeBytes() > 67_108_864L) {
            throw new IOException("Custom track is too large for nearby-player sharing");
        }
        SharedTrackDescriptor cached;
        synchronized (cache) {
            cached = cache.get(before);
        }
        if (cached != null) {
            return cached;
        }
        long durationMillis = measureDuration(track);
        SharedTrackDescriptor descriptor = SharedTrackHasher.describe(track, durationMillis);
        // A second fingerprint catches edits made during decoding or hashing, such as a new
        // modification time or size.
        Fingerprint after = Fingerprint.capture(track);
        if (!before.equals(after)) {
            throw new IOException("Custom track changed while preparing it for sharing");
        }
        synchronized (cache) {
            cache.put(after, descriptor);
            while (cache.size() > MAX_CACHED_TRACKS) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
        return descriptor;
    }

    static long measureDuration(CustomTrack track) throws IOException {
        try (AudioStream stream = AutoradioAudioStreams.open(track)) {
            AudioFormat format = stream.getFormat();
            int frameSize = format.getFrameSize();
            // For example, 44,100 frames per second with a 4-byte frame gives 176,400 bytes per
            // second.
            long bytesPerSecond = Math.round(format.getFrameRate() * frameSize);
            if (frameSize <= 0 || bytesPerSecond <= 0L) {
                throw new IOException("Custom track has no usable PCM rate");
            }
            long maximumDecodedBytes;
            try {
                // This is one hour of PCM. At 176,400 B/s it is 176,400 × 3,600,000 / 1,000 =
                // 635,040,000 bytes; multiplyExact throws rather than wrapping.
                maximumDecodedBytes = Math.multiplyExact(bytesPerSecond, 3_600_000L) / 1_000L;
            } catch (ArithmeticException overflow) {
                throw new IOException("Custom track PCM rate is outside policy", overflow);
            }
            // The request is rounded down to whole frames: a 6-byte frame gives 65,536 - 4 =
            // 65,532. Frames larger than 64 KiB fall back to one frame per read.
            int requestBytes = READ_BYTES - READ_BYTES % frameSize;
            if (requestBytes <= 0) {
                requestBytes = frameSize;
            }
            long decodedBytes = 0L;
            while (true) {
                // Checked before every chunk so an interrupt, such as the one LatestWinsSlot
                // sends, stops a long decode early.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Custom track preparation interrupted");
                }
                ByteBuffer decoded = stream.read(requestBytes);
                int read = decoded.remaining();
                // An empty buffer marks the end of the stream.
                if (read == 0) {
                    break;
                }
                if (read % frameSize != 0) {
                    throw new IOException("Custom track decoder returned a partial PCM frame");
                }
                decodedBytes = Math.addExact(decodedBytes, read);
                if (decodedBytes > maximumDecodedBytes) {
                    throw new IOException("Custom track exceeds the one-hour duration policy");
                }
            }
            if (decodedBytes <= 0L) {
                throw new IOException("Custom track contains no audio");
            }
            // Rounded to the nearest millisecond with a minimum of 1: 176,400 bytes at 176,400 B/s
            // gives 1,000 ms.
            long durationMillis = Math.max(1L, Math.round(decodedBytes * 1_000d / bytesPerSecond));
            if (durationMillis > 3_600_000L) {
                throw new IOException("Custom track exceeds the one-hour duration policy");
            }
            return durationMillis;
        } catch (ArithmeticException overflow) {
            throw new IOException("Custom track decoded size is outside policy", overflow);
        }
    }

    /**
     * Record equality compares every field, so a change in any of them makes the before and after
     * fingerprints differ and also misses the cache.
     */
    private record Fingerprint(Path path,
                               long sizeBytes,
                               FileTime lastModified,
                               String fileKey,
                               String title,
                               String artist,
                               CustomTrack.Format format) {
        static Fingerprint capture(CustomTrack track) throws IOException {
            if (Files.isSymbolicLink(track.path())) {
                throw new IOException("Custom track must not be a symbolic link");
            }
            BasicFileAttributes attributes = Files.readAttributes(track.path(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // Also rejects a file whose size no longer matches the size the library recorded for
            // the track.
            if (!attributes.isRegularFile() || attributes.size() != track.sizeBytes()) {
                throw new IOException("Custom track changed since the library was refreshed");
            }
            return new Fingerprint(track.path(), attributes.size(), attributes.lastModifiedTime(),
                    String.valueOf(attributes.fileKey()), track.title(), track.artist(), track.format());
        }
    }
}
