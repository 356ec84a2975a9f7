/*
 * Tests the small rules behind track sharing. A byte budget refills over nanosecond time, a
 * playback timeline maps ticks to a position, and a descriptor normalises and bounds its fields.
 * The hasher checks size, emptiness, links and interruption before it vouches for a file, and a
 * consent store keeps one policy per server in a JSON file under a config directory.
 */
package dev.dorletix.automobility.autoradio.sharing;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioConsentStore.Policy;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharingRulesTest {
    /**
     * 64 uppercase hex characters, the length of a SHA-256 hex digest, to check lowercasing.
     */
    private static final String HASH = "AB".repeat(32);

    @TempDir Path dir;

    @Test
    void byteBudgetRefillsAtTheRateUpToTheBurstAndTakesAllOrNothing() {
        assertThrows(IllegalArgumentException.class, () -> new ByteRateBudget(0, 10, 0));
        // From the calls below: 1000 bytes per second, a burst of 500, and a full budget at time
        // 0, with time in nanoseconds.
        ByteRateBudget budget = new ByteRateBudget(1000, 500, 0);
        assertTrue(budget.tryConsume(500, 0));
        assertFalse(budget.tryConsume(1, 0));
        // 250 ms at 1000 bytes/s refills 250 bytes, so 251 is refused and 250 is taken whole.
        assertFalse(budget.tryConsume(251, 250_000_000L));
        assertTrue(budget.tryConsume(250, 250_000_000L), "a refused send takes nothing");
        // 100 ms comes before the last call at 250 ms; the earlier time refills nothing.
        assertFalse(budget.tryConsume(1, 100_000_000L), "a clock going back adds nothing");
        // Sixty seconds would refill 60000 bytes, but the budget is capped at the burst of 500.
        assertFalse(budget.tryConsume(501, 60_000_000_000L));
        assertTrue(budget.tryConsume(500, 60_000_000_000L));
        assertThrows(IllegalArgumentException.class, () -> budget.tryConsume(-1, 60_000_000_000L));
    }

    @Test
    void timelineHoldsWhenPausedOrBeforeItsAnchorAndWrapsIntoTheDuration() {
        assertThrows(IllegalArgumentException.class, () -> new SharedPlaybackTimeline(-1, 0, false, 0));
        assertEquals(7000, new SharedPlaybackTimeline(7000, 100, true, 10_000).positionAt(500));
        // Position 7000 ms at anchor tick 100 with a 10000 ms duration. Each tick adds 50 ms, so
        // tick 159 gives 7000 + 59 × 50 = 9950, and tick 160 reaches 10000, which wraps to 0.
        SharedPlaybackTimeline playing = new SharedPlaybackTimeline(7000, 100, false, 10_000);
        // Tick 40 is before the anchor, so the position holds at 7000.
        assertEquals(7000, playing.positionAt(40));
        assertEquals(9950, playing.positionAt(159));
        assertEquals(0, playing.positionAt(160));
        // 100 ticks × 50 ms = 5000, and 12000 wraps to 2000.
        assertEquals(2000, playing.positionAt(200));
        // A duration of 0 disables wrapping, so the position stays at 12000.
        assertEquals(12_000, new SharedPlaybackTimeline(7000, 100, false, 0).positionAt(200));
    }

    @Test
    void descriptorNormalisesTheHashAndEnforcesItsLimits() {
        // The hash is lowercased and the title stripped. An empty artist is accepted, and
        // 3_600_000 ms is the longest duration allowed.
        SharedTrackDescriptor descriptor = new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, " T ", "", 3_600_000);
        assertEquals(HASH.toLowerCase(), descriptor.sha256());
        assertEquals("T", descriptor.title());
        // Exactly 512 title and 384 artist characters are accepted.
        new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "t".repeat(512), "a".repeat(384), 1);
        // Each case breaks one rule: 63 hex characters, a non-hex character, size 0, a blank
        // title, 513 or 385 characters, and a duration of 0 or of 3_600_001.
        for (Runnable invalid : new Runnable[] {
                () -> new SharedTrackDescriptor(HASH.substring(1), 1, SharedAudioFormat.OGG, "T", "A", 1),
                () -> new SharedTrackDescriptor("g" + HASH.substring(1), 1, SharedAudioFormat.OGG, "T", "A", 1),
                () -> new SharedTrackDescriptor(HASH, 0, SharedAudioFormat.OGG, "T", "A", 1),
                () -> new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "  ", "A", 1),
                () -> new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "t".repeat(513), "A", 1),
                () -> new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "T", "a".repeat(385), 1),
                () -> new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "T", "A", 0),
                () -> new SharedTrackDescriptor(HASH, 1, SharedAudioFormat.OGG, "T", "A", 3_600_001)}) {
            assertThrows(IllegalArgumentException.class, invalid::run);
        }
    }

    @Test
    void hasherRefusesWhatItCannotVouchFor() throws Exception {
        Path file = Files.writeString(dir.resolve("a.ogg"), "abc");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SharedTrackHasher.sha256(file, 3));
        // The declared size of 2 does not match the 3-byte file, so no hash is given.
        assertThrows(IOException.class, () -> SharedTrackHasher.sha256(file, 2));
        assertThrows(IOException.class, () -> SharedTrackHasher.sha256(Files.createFile(dir.resolve("empty")), 3));
        Path link = Files.createSymbolicLink(dir.resolve("link.ogg"), file);
        // A symbolic link is refused even though its target hashes fine.
        assertThrows(IOException.class, () -> SharedTrackHasher.sha256(link, 3));
        // With the interrupt flag set beforehand, hashing must fail with InterruptedIOException.
        // The finally clears the flag so later steps run uninterrupted.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, () -> SharedTrackHasher.sha256(file, 3));
        } finally {
            Thread.interrupted();
        }
        CustomTrack track = new CustomTrack(file, 3, "Title", "Artist", CustomTrack.Format.OGG);
        SharedTrackDescriptor descriptor = SharedTrackHasher.describe(track, 1000);
        assertEquals(SharedAudioFormat.OGG, descriptor.format());
        assertEquals(SharedTrackHasher.sha256(file, 3), descriptor.sha256());
        // A track claiming 4 bytes for the 3-byte file cannot be described.
        CustomTrack stale = new CustomTrack(file, 4, "Title", "Artist", CustomTrack.Format.OGG);
        assertThrows(IOException.class, () -> SharedTrackHasher.describe(stale, 1000));
    }

    @Test
    void consentIsPersistedPerServerAndAskIsTheDefault() throws Exception {
        SharedAudioConsentStore store = new SharedAudioConsentStore(dir.resolve("config"));
        // load with no file yet leaves every server at ASK.
        store.load();
        assertEquals(Policy.ASK, store.policy("a"));
        store.set("a", Policy.ALLOW);
        store.set("b", Policy.DENY);
        store.set("c", Policy.ALLOW);
        store.set("c", Policy.ASK);
        SharedAudioConsentStore reloaded = new SharedAudioConsentStore(dir.resolve("config"));
        reloaded.load();
        assertEquals(Policy.ALLOW, reloaded.policy("a"));
        assertEquals(Policy.DENY, reloaded.policy("b"));
        assertEquals(Policy.ASK, reloaded.policy("c"));
        assertFalse(Files.readString(dir.resolve("config/shared-audio-consent.json")).contains("\"c\""));

        Path file = dir.resolve("config/shared-audio-consent.json");
        // Unknown names and non-string values fall back to ASK per key, while valid entries such
        // as w are kept.
        Files.writeString(file, "{\"x\": \"MAYBE\", \"y\": {\"z\": 1}, \"w\": \"DENY\"}");
        reloaded.load();
        assertEquals(Policy.ASK, reloaded.policy("x"));
        assertEquals(Policy.ASK, reloaded.policy("y"));
        assertEquals(Policy.DENY, reloaded.policy("w"));
        // Reloading replaces what was in memory, so a, which is not in the new file, is back to
        // ASK.
        assertEquals(Policy.ASK, reloaded.policy("a"));
        // A non-object root or truncated JSON fails the whole load with IOException.
        for (String invalid : new String[] {"[]", "{\"x\": "}) {
            Files.writeString(file, invalid);
            assertThrows(IOException.class, reloaded::load);
        }
    }
}
