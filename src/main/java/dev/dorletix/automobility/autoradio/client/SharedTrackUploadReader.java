/*
 * Reads one chunk of a file from a byte offset. The chunk is capped at maximumBytes and ends at
 * expectedSize. Once the offset reaches expectedSize the result is empty. If the channel ends
 * before the chunk is full, the read fails, because the file is shorter than expected.
 */
package dev.dorletix.automobility.autoradio.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;
import java.util.Optional;

final class SharedTrackUploadReader {
    private SharedTrackUploadReader() {}

    static Optional<byte[]> read(FileChannel channel, long offset, long expectedSize, int maximumBytes)
            throws IOException {
        Objects.requireNonNull(channel, "channel");
        if (offset < 0 || expectedSize < 0 || maximumBytes <= 0) {
            throw new IllegalArgumentException("upload range outside policy");
        }
        long remaining = expectedSize - offset;
        if (remaining <= 0) {
            return Optional.empty();
        }
        // The cast cannot overflow because the result is at most maximumBytes, an int. For
        // example, with expectedSize 10000, offset 8192 and maximumBytes 4096, remaining is 1808,
        // so one 1808-byte chunk is read.
        int length = (int) Math.min(maximumBytes, remaining);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        int total = 0;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, offset + total);
            if (read < 0) {
                break;
            }
            if (read > 0) {
                total += read;
            }
        }
        if (total != length) {
            throw new IOException("Custom track changed or ended during upload");
        }
        return Optional.of(buffer.array());
    }
}
