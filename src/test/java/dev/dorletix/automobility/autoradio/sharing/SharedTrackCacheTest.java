/*
 * Tests a disk cache of shared tracks fed by an assembler. The assembler takes chunks at byte
 * offsets, each with its CRC32C, into a ".partial" file. complete checks the whole content against
 * the descriptor's SHA-256 and stores it as the hash plus the format extension. Other cases cover
 * refused chunks, hash mismatch, close of an unfinished transfer, removal of partials by
 * modification time, and least-recently-used eviction under byte and entry limits, including
 * tracks left from an earlier cache instance.
 */
package dev.dorletix.automobility.autoradio.sharing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedTrackCacheTest {
    @TempDir Path root;

    /**
     * The descriptor carries the real SHA-256 and length of the bytes, so a transfer of those same
     * bytes passes complete. The WAV format gives the stored file its ".wav" name.
     */
    static SharedTrackDescriptor describe(byte[] bytes) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return new SharedTrackDescriptor(hash, bytes.length, SharedAudioFormat.WAV, "Tone", "Test Artist", 1000L);
    }

    private static Path store(SharedTrackCache cache, byte[] bytes) throws Exception {
        try (SharedTrackAssembler assembler = cache.beginReceive(describe(bytes))) {
            assembler.accept(0, bytes, SharedTrackAssembler.crc32c(bytes));
            return assembler.complete();
        }
    }

    /**
     * Lists only top-level ".partial" files, so finished tracks are not counted.
     */
    private List<Path> partials() throws IOException {
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(file -> file.toString().endsWith(".partial")).toList();
        }
    }

    @Test
    void assemblerTakesOnlyTheNextVerifiedChunkAndCommitsIntoTheCache() throws Exception {
        SharedTrackCache cache = new SharedTrackCache(root, 1000, 10);
        byte[] bytes = "0123456789".getBytes();
        byte[] head = "0123".getBytes();
        byte[] tail = "456789".getBytes();
        SharedTrackDescriptor descriptor = describe(bytes);
        SharedTrackAssembler assembler = cache.beginReceive(descriptor);
        // Offset 4 before offset 0 is refused: only the next contiguous offset is taken.
        assertThrows(IOException.class, () -> assembler.accept(4, tail, SharedTrackAssembler.crc32c(tail)));
        assertThrows(IOException.class, () -> assembler.accept(0, head, SharedTrackAssembler.crc32c(tail)));
        byte[] tooLong = "0123456789A".getBytes();
        // Eleven bytes overrun the declared size of 10 even though the CRC is right.
        assertThrows(IOException.class, () -> assembler.accept(0, tooLong, SharedTrackAssembler.crc32c(tooLong)));
        // None of the refused chunks ended the transfer, so the correct first chunk is still
        // taken.
        assembler.accept(0, head, SharedTrackAssembler.crc32c(head));
        assertThrows(IOException.class, assembler::complete);
        assembler.accept(4, tail, SharedTrackAssembler.crc32c(tail));
        Path cached = assembler.complete();
        assertEquals(root.resolve(descriptor.sha256() + ".wav"), cached);
        assertArrayEquals(bytes, Files.readAllBytes(cached));
        assertEquals(cached, cache.find(descriptor).orElseThrow());
        assertEquals(List.of(), partials());
        // After a commit the assembler takes no more complete or accept calls, not even an empty
        // chunk at the end offset.
        assertThrows(IOException.class, assembler::complete);
        assertThrows(IOException.class, () -> assembler.accept(10, new byte[0], SharedTrackAssembler.crc32c(new byte[0])));
        assembler.close();
        assertTrue(Files.exists(cached));
    }

    @Test
    void hashMismatchOnCompleteEndsTheTransferWithoutCaching() throws Exception {
        SharedTrackCache cache = new SharedTrackCache(root, 1000, 10);
        byte[] claimed = "claimed".getBytes();
        byte[] sent = "CLAIMED".getBytes();
        SharedTrackAssembler assembler = cache.beginReceive(describe(claimed));
        // The chunk has the right length and a matching CRC, so only the SHA-256 check in complete
        // can catch the changed content.
        assembler.accept(0, sent, SharedTrackAssembler.crc32c(sent));
        assertThrows(IOException.class, assembler::complete);
        assertEquals(List.of(), partials());
        assertTrue(cache.find(describe(claimed)).isEmpty());
        assertThrows(IOException.class, assembler::complete);
    }

    @Test
    void closeDeletesAnUncompletedPartialAndStalePartialsAreRemovedByAge() throws Exception {
        SharedTrackCache cache = new SharedTrackCache(root, 1000, 10);
        byte[] bytes = "abcdef".getBytes();
        SharedTrackAssembler abandoned = cache.beginReceive(describe(bytes));
        abandoned.accept(0, "abc".getBytes(), SharedTrackAssembler.crc32c("abc".getBytes()));
        assertEquals(1, partials().size());
        // Closing before complete deletes the half-written partial.
        abandoned.close();
        assertEquals(List.of(), partials());

        SharedTrackAssembler old = cache.beginReceive(describe(bytes));
        Path oldPartial = partials().getFirst();
        Instant now = Instant.now();
        Files.setLastModifiedTime(oldPartial, FileTime.from(now.minusSeconds(7200)));
        SharedTrackAssembler fresh = cache.beginReceive(describe(bytes));
        Path track = store(cache, "kept".getBytes());
        // The stored track is just as old, yet it survives, because only partials are removed by
        // age.
        Files.setLastModifiedTime(track, FileTime.from(now.minusSeconds(7200)));
        cache.removeStalePartials(now.minusSeconds(3600));
        List<Path> left = partials();
        assertEquals(1, left.size());
        assertNotEquals(oldPartial, left.getFirst());
        assertTrue(Files.exists(track));
        // The old assembler is closed after its partial has already been removed.
        old.close();
        fresh.close();
    }

    @Test
    void leastRecentlyUsedTracksGoPastTheByteAndEntryLimits() throws Exception {
        SharedTrackCache cache = new SharedTrackCache(root, 10, 2);
        // An 11-byte track is refused before a partial is even created.
        assertThrows(IOException.class, () -> cache.beginReceive(describe(new byte[11])));
        assertEquals(List.of(), partials());
        byte[] a = "AAAA".getBytes(), b = "BBBB".getBytes(), c = "CCCC".getBytes(), d = "D".getBytes();
        Path pathA = store(cache, a);
        Path pathB = store(cache, b);
        // This find marks A as recently used. When C arrives, 4 + 4 + 4 = 12 bytes exceeds 10, so
        // B, the least recently used, is evicted.
        assertTrue(cache.find(describe(a)).isPresent());
        store(cache, c);
        assertFalse(Files.exists(pathB), "12 bytes > 10: the least recently used goes");
        assertTrue(cache.find(describe(b)).isEmpty());
        assertTrue(Files.exists(pathA));
        // D brings the total to 4 + 4 + 1 = 9 bytes, within 10, but 3 entries exceed 2, so A, now
        // least recent, goes.
        store(cache, d);
        assertFalse(Files.exists(pathA), "3 entries > 2");
        assertTrue(cache.find(describe(c)).isPresent() && cache.find(describe(d)).isPresent());

        // Overwriting C's file with 3 bytes makes find reject it, because the file size no longer
        // matches the descriptor's 4 bytes.
        Files.write(root.resolve(describe(c).sha256() + ".wav"), "CCC".getBytes());
        assertTrue(cache.find(describe(c)).isEmpty(), "a file of another size is not this track");
    }

    @Test
    void tracksFromAnEarlierRunAreEvictedOldestFirstUnderASmallerLimit() throws Exception {
        SharedTrackCache first = new SharedTrackCache(root, 1000, 10);
        Path older = store(first, "older".getBytes());
        Path newer = store(first, "newer".getBytes());
        Instant now = Instant.now();
        Files.setLastModifiedTime(older, FileTime.from(now.minusSeconds(60)));
        Files.setLastModifiedTime(newer, FileTime.from(now));
        // Reopening with an entry limit of 1 evicts at construction, using modification time as
        // the age of tracks from the earlier run.
        SharedTrackCache reopened = new SharedTrackCache(root, 1000, 1);
        assertFalse(Files.exists(older));
        assertEquals(newer, reopened.find(describe("newer".getBytes())).orElseThrow());
    }
}
