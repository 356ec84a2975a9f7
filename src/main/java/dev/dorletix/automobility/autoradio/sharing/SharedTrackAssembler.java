package dev.dorletix.automobility.autoradio.sharing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.zip.CRC32C;

/**
 * Writes one shared track, strictly in order, to a partial file; only a file with the declared
 * size and SHA-256 enters the cache. Used by one worker at a time, which may interrupt a write.
 */
public final class SharedTrackAssembler implements AutoCloseable {
    private final SharedTrackCache cache;
    private final SharedTrackDescriptor descriptor;
    private final Path partial;
    private final FileChannel channel;
    /** Updated as chunks arrive, so completing never reads the file back. */
    private final MessageDigest digest;
    private long receivedBytes;
    private boolean completed;
    private boolean closed;

    SharedTrackAssembler(SharedTrackCache cache, SharedTrackDescriptor descriptor, Path partial)
            throws IOException {
        this.cache = Objects.requireNonNull(cache, "cache");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.partial = Objects.requireNonNull(partial, "partial");
        this.digest = SharedTrackHasher.digest();
        try {
            this.channel = FileChannel.open(partial, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException failure) {
            Files.deleteIfExists(partial);
            throw failure;
        }
    }

    /** The checksum every chunk carries on the wire, as the int value of CRC32C. */
    public static int crc32c(byte[] bytes) {
        CRC32C crc = new CRC32C();
        crc.update(Objects.requireNonNull(bytes, "bytes"));
        return (int) crc.getValue();
    }

    public synchronized long receivedBytes() {
        return receivedBytes;
    }

    /** Takes a chunk only at exactly the next offset, with its checksum, and within the size. */
    public synchronized void accept(long offset, byte[] bytes, int crc32c) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        if (closed || completed) throw new IOException("shared track transfer already ended");
        if (offset != receivedBytes) throw new IOException("shared track chunk out of order");
        if (bytes.length > descriptor.sizeBytes() - receivedBytes) {
            throw new IOException("shared track chunk past its declared size");
        }
        if (crc32c(bytes) != crc32c) throw new IOException("shared track chunk CRC32C mismatch");
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Positional writes, and the count moves only after the whole chunk is down.
        while (buffer.hasRemaining()) channel.write(buffer, offset + buffer.position());
        digest.update(bytes);
        receivedBytes += bytes.length;
    }

    /** Verifies the whole track and moves it into the cache; the returned path is the cached file. */
    public synchronized Path complete() throws IOException {
        if (closed || completed) throw new IOException("shared track transfer already ended");
        if (receivedBytes != descriptor.sizeBytes()) throw new IOException("shared track is incomplete");
        channel.close();
        if (!HexFormat.of().formatHex(digest.digest()).equals(descriptor.sha256())) {
            // Ends the transfer, so the digest just consumed cannot be read again.
            close();
            throw new IOException("shared track does not match its SHA-256");
        }
        Path cached = cache.commit(descriptor, partial);
        completed = true;
        return cached;
    }

    /** Deletes the partial of an unfinished transfer; a completed track belongs to the cache. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;
        channel.close();
        if (!completed) Files.deleteIfExists(partial);
    }
}
