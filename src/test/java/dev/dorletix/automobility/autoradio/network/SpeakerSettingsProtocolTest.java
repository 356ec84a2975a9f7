/*
 * Checks the protocol's static rules with literal inputs: which update path a client takes, which
 * reply completes a pending update, how request ids advance, how dimension ids are validated and
 * how the update timeout is measured.
 */
package dev.dorletix.automobility.autoradio.network;

import static dev.dorletix.automobility.autoradio.network.SpeakerSettingsProtocol.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorletix.automobility.autoradio.network.SpeakerSettingsProtocol.SnapshotCompletion;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsProtocol.UpdatePath;

import org.junit.jupiter.api.Test;

class SpeakerSettingsProtocolTest {
    @Test
    void pathChoiceDecidesWhichReplyCompletesAnUpdate() {
        // Only the pair (true, true) yields V2; with the second flag false the client falls back
        // to LEGACY_V1, and with both false the path is UNAVAILABLE.
        assertEquals(UpdatePath.V2, chooseClientPath(true, true));
        assertEquals(UpdatePath.LEGACY_V1, chooseClientPath(true, false));
        assertEquals(UpdatePath.UNAVAILABLE, chooseClientPath(false, false));

        // On the legacy path a snapshot completes the update as SAVED or CONFLICT, depending on
        // the flag; on V2 a snapshot completes nothing and the result reply does instead.
        assertEquals(SnapshotCompletion.SAVED, snapshotCompletion(UpdatePath.LEGACY_V1, true));
        assertEquals(SnapshotCompletion.CONFLICT, snapshotCompletion(UpdatePath.LEGACY_V1, false));
        assertEquals(SnapshotCompletion.NONE, snapshotCompletion(UpdatePath.V2, true));
        assertTrue(resultCompletesPending(UpdatePath.V2));
        assertFalse(resultCompletesPending(UpdatePath.LEGACY_V1));

        // A V2 response matches only when both ids are equal and nonzero; a legacy path never
        // matches by id.
        assertTrue(responseMatchesPending(UpdatePath.V2, 8L, 8L));
        assertFalse(responseMatchesPending(UpdatePath.V2, 8L, 9L));
        assertFalse(responseMatchesPending(UpdatePath.V2, 0L, 0L));
        assertFalse(responseMatchesPending(UpdatePath.LEGACY_V1, 8L, 8L));
    }

    @Test
    void requestIdsStayPositive() {
        // Ids advance by one but restart at 1 after Long.MAX_VALUE and from zero or below, so zero
        // is never issued, and requireRequestId rejects it.
        assertEquals(6L, nextPositiveRequestId(5L));
        assertEquals(1L, nextPositiveRequestId(Long.MAX_VALUE));
        assertEquals(1L, nextPositiveRequestId(0L));
        assertEquals(1L, nextPositiveRequestId(-3L));
        assertEquals(1L, requireRequestId(1L));
        assertThrows(IllegalArgumentException.class, () -> requireRequestId(0L));
    }

    @Test
    void dimensionIdsAreBoundedLowercaseLocations() {
        assertEquals("minecraft:the_nether", requireDimensionId(" minecraft:the_nether\n"));
        // Exactly MAX_DIMENSION_ID_LENGTH characters long, the largest size accepted; the longest
        // + "b" case below is one character too many.
        String longest = "a:" + "b".repeat(MAX_DIMENSION_ID_LENGTH - 2);
        assertEquals(longest, requireDimensionId(longest));
        for (String bad : new String[] {"", "overworld", "Minecraft:overworld", "a:b c", ":path", "ns:", longest + "b"}) {
            assertThrows(IllegalArgumentException.class, () -> requireDimensionId(bad), bad);
        }
        assertThrows(NullPointerException.class, () -> requireDimensionId(null));
    }

    @Test
    void updateTimeoutSurvivesNanoTimeOverflow() {
        long timeout = UPDATE_TIMEOUT_NANOS;
        assertFalse(updateTimedOut(100L, 100L + timeout - 1));
        assertTrue(updateTimedOut(100L, 100L + timeout));
        // Here started + 10 wraps past Long.MAX_VALUE to a negative value, yet no timeout is
        // expected, so elapsed time must come from the difference of the two readings rather than
        // a direct comparison.
        long started = Long.MAX_VALUE - 5L;
        assertFalse(updateTimedOut(started, started + 1L));
        assertFalse(updateTimedOut(started, started + 10L));
        assertTrue(updateTimedOut(started, started + timeout));
    }
}
