/*
 * Builds a sharing descriptor for a custom track by hashing its file with SHA-256 while bounding
 * how much is read. describe compares the file's current size with the size recorded in the track,
 * hashes through sha256 with a 64 MiB cap, then measures the size again, so a file that changes
 * before or during hashing is rejected. sha256 streams the file in fixed 64 KiB chunks and refuses
 * symbolic links, non-regular files, empty files and files over the cap. It stops early if the
 * thread is interrupted.
 */
package dev.dorletix.automobility.autoradio.sharing;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Hashes local audio without loading attacker-controlled files wholly into memory. */
public final class SharedTrackHasher {
    /**
     * Each read fills at most this many bytes, so memory use stays the same whatever the file
     * size.
     */
    private static final int BUFFER_BYTES = 64 * 1024;

    private SharedTrackHasher() {}

    public static SharedTrackDescriptor describe(CustomTrack track, long durationMillis) throws IOException {
        Objects.requireNonNull(track, "track");
        // The size on disk must still equal the size recorded for the track, or describe stops
        // before any reading.
        long expected = Files.size(track.path());
        if (expected != track.sizeBytes()) {
            throw new IOException("Custom track changed since the library was refreshed");
        }
        // Shared tracks are capped at 64 MiB.
        String hash = sha256(track.path(), 67108864L);
        // Measuring again after hashing catches a file replaced or resized between the two size
        // calls.
        if (Files.size(track.path()) != expected) throw new IOException("Custom track changed while preparing it for sharing");
        return new SharedTrackDescriptor(hash, track.sizeBytes(), SharedAudioFormat.from(track.format()), track.title(),
                track.artist(), durationMillis);
    }

    public static String sha256(Path path, long maximumBytes) throws IOException {
        Objects.requireNonNull(path, "path");
        if (maximumBytes <= 0L) throw new IllegalArgumentException("maximumBytes must be positive");
        // The NOFOLLOW_LINKS option makes the regular-file test apply to the path itself rather
        // than to whatever a link points at.
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("shared track must be a regular non-symbolic file");
        }
        long expected = Files.size(path);
        // Zero-byte files and files over the cap fail before the file is opened; with the 64 MiB
        // cap, a 70 MiB file stops here.
        if (expected <= 0L || expected > maximumBytes) throw new IOException("shared track size outside policy");
        MessageDigest digest = digest();
        long total = 0L;
        byte[] buffer = new byte[BUFFER_BYTES];
        try (InputStream input = Files.newInputStream(path)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Interruption is checked once per read, so a cancelled thread stops within one
                // buffer.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("shared track hashing interrupted");
                }
                // A zero-length read adds nothing, so it goes straight to the next read.
                if (read == 0) continue;
                total += read;
                // A file that grows while being read stops as soon as the running total passes the
                // cap, without hashing the extra bytes.
                if (total > maximumBytes) throw new IOException("shared track grew beyond policy");
                digest.update(buffer, 0, read);
            }
        }
        // The bytes read must equal the size measured before opening; for example, 1000 expected
        // but 800 read fails.
        if (total != expected) throw new IOException("shared track changed while hashing");
        // The 32-byte digest becomes 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The Java platform requires every runtime to provide SHA-256, so the checked exception is
     * rethrown unchecked.
     */
    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
