/*
 * Checks the server gates through their public calls only. Config loading reads a server.json
 * written into a fresh temp dir. A token bucket keeps only the newest refused value until a token
 * comes back, a stop gate lets one stop through per window, and a cleanup slot is keyed on session
 * identity. Tick age and observed generation checks close the file. Each test drives one fresh
 * instance through a fixed run of ticks, so the order of offers and polls is part of what is
 * checked.
 */
package dev.dorletix.automobility.autoradio.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerGatesTest {
    @TempDir Path dir;

    /**
     * Each call overwrites server.json before loading, so a later call never sees keys left over
     * from an earlier one.
     */
    private AutoradioServerConfig load(String json) throws IOException {
        Files.writeString(dir.resolve("server.json"), json);
        return AutoradioServerConfig.load(dir);
    }

    @Test
    void configLoadsDefaultsAndValuesAndRefusesEachRange() throws IOException {
        // The temp dir is new for each test and has no server.json yet, so loading must give
        // exactly the defaults.
        assertEquals(AutoradioServerConfig.defaults(), AutoradioServerConfig.load(dir));
        AutoradioServerConfig read = load("""
                {"customTrackSharing": false, "audibleRadiusBlocks": 64, "uploadBytesPerSecond": 32768,
                 "cacheEntries": 3}""");
        // Only four keys are set here, so the expected values 64L << 20, 512L << 20 and 4 are the
        // defaults filled in for the keys left out.
        assertEquals(new AutoradioServerConfig(false, 64L << 20, 64, 32768, 512L << 20, 3, 4), read);
        assertEquals(8388608, load("{\"uploadBytesPerSecond\": 8388608, \"audibleRadiusBlocks\": 8}")
                .uploadBytesPerSecond());
        // Each range case sits one step outside the accepted bounds. The rest cover a fractional
        // radius, a zero or negative size or count, a string where a number belongs, a non-object
        // root and truncated JSON, and every one must surface as IOException.
        for (String invalid : new String[] {
                "{\"uploadBytesPerSecond\": 32767}", "{\"uploadBytesPerSecond\": 8388609}",
                "{\"audibleRadiusBlocks\": 7}", "{\"audibleRadiusBlocks\": 65}", "{\"audibleRadiusBlocks\": 16.5}",
                "{\"maximumTrackBytes\": 0}", "{\"cacheBytes\": -1}", "{\"cacheEntries\": 0}",
                "{\"maximumConcurrentTransfers\": 0}", "{\"cacheEntries\": \"many\"}", "[]", "{"}) {
            assertThrows(IOException.class, () -> load(invalid), invalid);
        }
    }

    @Test
    void tokenBucketAppliesABurstThenOnlyTheNewestHeldValuePerRefill() {
        assertThrows(IllegalArgumentException.class, () -> new LatestTickTokenBucket<>(0, 1));
        // With a burst of 2 and a token every 3 ticks, a and b use the burst at tick 0. c is held,
        // then d replaces it at tick 1. poll(2) gives nothing because only 2 ticks have passed,
        // and poll(3) hands out d.
        LatestTickTokenBucket<String> bucket = new LatestTickTokenBucket<>(2, 3);
        assertTrue(bucket.offer("a", 0));
        assertTrue(bucket.offer("b", 0));
        assertFalse(bucket.offer("c", 0));
        assertFalse(bucket.offer("d", 1));
        assertNull(bucket.poll(2));
        assertEquals("d", bucket.poll(3));
        assertNull(bucket.poll(100));
        assertFalse(bucket.offer("e", 5));
        // At tick 7 four ticks have passed since the token spent at 3, so f is applied and the
        // held e is dropped.
        assertTrue(bucket.offer("f", 7), "a value applied now supersedes the held one");
        assertNull(bucket.poll(100));

        // By tick 200 the bucket is back at its burst of 2 and no higher, so g and h pass. At 204,
        // four ticks after 200, one token returns with one tick left over.
        assertTrue(bucket.offer("g", 200));
        assertTrue(bucket.offer("h", 200));
        assertTrue(bucket.offer("i", 204), "one token back after 3 ticks");
        assertFalse(bucket.offer("j", 205));
        assertEquals("j", bucket.poll(206), "the leftover tick still counts towards the next token");
        assertFalse(bucket.offer("k", 207));
        // clear drops the held k, so no later poll returns it.
        bucket.clear();
        assertNull(bucket.poll(300));
    }

    @Test
    void stopGateLetsOneStopPerWindowAndParksOnlyOneThatHasAPlayToEnd() {
        assertThrows(IllegalArgumentException.class, () -> new BoundedStopGate<>(0));
        // Window of 2 ticks: s1 passes at 0, and the stop at 1 has no play to end, so it is
        // dropped rather than parked.
        BoundedStopGate<String> gate = new BoundedStopGate<>(2);
        assertTrue(gate.offer("s1", false, 0));
        assertFalse(gate.offer("nothing to end", false, 1));
        assertNull(gate.poll(5));
        assertTrue(gate.offer("s2", false, 5));
        // s3 and s4 fall inside the window opened by s2 at tick 5. s4 replaces s3, and it comes
        // out at tick 7, when 5 + 2 closes the window.
        assertFalse(gate.offer("s3", true, 6));
        assertFalse(gate.offer("s4", true, 6));
        assertNull(gate.poll(6));
        assertEquals("s4", gate.poll(7));
        assertFalse(gate.offer("s5", true, 8));
        assertTrue(gate.offer("s6", false, 9), "a stop let through drops the parked one");
        assertNull(gate.poll(40));
        assertTrue(gate.offer("s7", true, 40));
        assertFalse(gate.offer("s8", true, 41));
        gate.clear();
        assertNull(gate.poll(50));
    }

    @Test
    void cleanupSlotRunsOneCleanupEndedOnlyByItsOwnSession() {
        LatestCleanupSlot<String, String> slot = new LatestCleanupSlot<>();
        // new String gives an object distinct from the literal, so only this exact instance can
        // end the cleanup.
        String session = new String("session");
        assertTrue(slot.beginCleanup(session));
        assertFalse(slot.beginCleanup("other"));
        slot.replaceLatest("play 1");
        slot.replaceLatest("play 2");
        // An equal but separate String must not end the cleanup, which shows sessions are compared
        // by identity.
        assertFalse(slot.completeCleanup(new String("session")), "equal is not the same session");
        assertTrue(slot.cleanupInProgress());
        assertTrue(slot.completeCleanup(session));
        // Once a cleanup has ended there is none left to complete, so a second call with the same
        // session is refused.
        assertFalse(slot.completeCleanup(session));
        // The slot is not idle while a latest value waits, even with no cleanup running; play 2
        // replaced play 1.
        assertFalse(slot.idle());
        assertEquals("play 2", slot.takeLatest());
        assertNull(slot.takeLatest());
        assertTrue(slot.idle());
        slot.replaceLatest("play 3");
        slot.clearLatest();
        assertTrue(slot.idle());
    }

    @Test
    void ageLimitAndObservedGenerationRules() {
        // With 100 as the first argument, a gap of exactly 100 between the other two is not
        // expired, and a gap of 101 is.
        assertFalse(TickAgeLimit.expired(100, 2500, 2400));
        assertTrue(TickAgeLimit.expired(100, 2501, 2400));
        // A negative generation is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new ObservedTargetGeneration<>("t", -1));
        ObservedTargetGeneration<String> observed = new ObservedTargetGeneration<>("t", 3);
        // stillCurrent holds only when both the target and the generation match the ones observed.
        assertTrue(observed.stillCurrent("t", 3));
        assertFalse(observed.stillCurrent("t", 4));
        assertFalse(observed.stillCurrent("u", 3));
    }
}
