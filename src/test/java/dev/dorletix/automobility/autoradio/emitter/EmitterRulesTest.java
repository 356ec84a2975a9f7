package dev.dorletix.automobility.autoradio.emitter;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;
import dev.dorletix.automobility.autoradio.sharing.SharedPlaybackTimeline;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class EmitterRulesTest {
    private static final RadioEmitterAnchor ANCHOR = RadioEmitterAnchor.placedSpeaker(new UUID(0, 1), 42L);
    private static final SharedPlaybackTimeline TIMELINE = new SharedPlaybackTimeline(1000, 10, false, 120_000);
    private static final String HASH = "ab".repeat(32);

    private static RadioEmitterPlaybackState playing(RadioEmitterAnchor anchor, long revision, String trackId,
            float volume, float radius, SharedTrackDescriptor custom) {
        return new RadioEmitterPlaybackState(anchor, revision, true, "station", trackId, TIMELINE, volume, radius, custom);
    }

    @Test
    void fingerprintsCompareMediaAndPhaseAcrossTheLoop() {
        assertEquals(10_000, new PlaybackFingerprint("s", "t", 130_000, 120_000).positionMillis());
        assertEquals(130_000, new PlaybackFingerprint("s", "t", 130_000, 0).positionMillis());
        PlaybackFingerprint early = new PlaybackFingerprint("s", "t", 1000, 120_000);
        PlaybackFingerprint late = new PlaybackFingerprint("s", "t", 119_500, 120_000);
        assertTrue(early.synchronizedWith(late, 1500));
        assertFalse(early.synchronizedWith(late, 1499));
        assertFalse(early.synchronizedWith(new PlaybackFingerprint("s", "u", 1000, 120_000), 0));
        assertFalse(early.synchronizedWith(new PlaybackFingerprint("s", "t", 1000, 119_000), 0));
        assertFalse(new PlaybackFingerprint("s", "t", 1000, 0)
                .synchronizedWith(new PlaybackFingerprint("s", "t", 119_500, 0), 1500));
        assertThrows(IllegalArgumentException.class, () -> early.synchronizedWith(late, -1));
        assertThrows(IllegalArgumentException.class, () -> new PlaybackFingerprint(" ", "t", 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new PlaybackFingerprint("s", "t", -1, 0));

        assertEquals(new PlaybackFingerprint("station", "track", 3000, 120_000),
                PlaybackFingerprint.from(playing(ANCHOR, 1, "track", 1, 32, null), 50));
        assertThrows(IllegalArgumentException.class,
                () -> PlaybackFingerprint.from(RadioEmitterPlaybackState.stopped(ANCHOR, 1, 0), 0));
    }

    @Test
    void playbackStatesRefuseMediaOutsidePolicy() {
        SharedTrackDescriptor custom = new SharedTrackDescriptor(HASH, 10, SharedAudioFormat.OGG, "T", "A", 1000);
        RadioEmitterPlaybackState state = playing(ANCHOR, 1, "  " + HASH + " ", 0.5f, 16, custom);
        assertEquals(HASH, state.trackId());
        playing(ANCHOR, 1, "t".repeat(96), 0, 8, null);
        for (Runnable invalid : new Runnable[] {
                () -> playing(ANCHOR, 1, HASH.toUpperCase(), 1, 32, custom),
                () -> playing(ANCHOR, 1, " ", 1, 32, null),
                () -> playing(ANCHOR, 1, "t".repeat(97), 1, 32, null),
                () -> playing(ANCHOR, 1, "t\u0007", 1, 32, null),
                () -> playing(ANCHOR, -1, "t", 1, 32, null),
                () -> playing(ANCHOR, 1, "t", 1.01f, 32, null),
                () -> playing(ANCHOR, 1, "t", Float.NaN, 32, null),
                () -> playing(ANCHOR, 1, "t", 1, 7.9f, null),
                () -> new RadioEmitterPlaybackState(ANCHOR, 1, false, "station", "", TIMELINE, 0, 32, null),
                () -> new RadioEmitterPlaybackState(ANCHOR, 1, false, "", HASH, TIMELINE, 0, 32, custom)}) {
            assertThrows(IllegalArgumentException.class, invalid::run);
        }

        RadioEmitterPlaybackState stopped = state.stopped(5, 700);
        assertFalse(stopped.playing());
        assertEquals(16f, stopped.audibleRadiusBlocks());
        assertEquals(5, stopped.revision());
        assertEquals(new SharedPlaybackTimeline(0, 700, true, 0), stopped.timeline());
        assertTrue(stopped.customTrack().isEmpty());
        assertEquals(64f, RadioEmitterPlaybackState.stopped(ANCHOR, 0, 0).audibleRadiusBlocks());
    }

    @Test
    void stateTableKeepsOnlyStrictlyNewerRevisionsPerEmitter() {
        RadioEmitterStateTable table = new RadioEmitterStateTable();
        RadioEmitterAnchor other = RadioEmitterAnchor.automobile(new UUID(0, 2), 7);
        assertTrue(table.accept(playing(ANCHOR, 5, "first", 1, 32, null)));
        assertFalse(table.accept(playing(ANCHOR, 5, "replay", 1, 32, null)));
        assertFalse(table.accept(playing(ANCHOR, 4, "older", 1, 32, null)));
        assertTrue(table.accept(playing(other, 0, "other", 1, 32, null)));
        assertEquals("first", table.get(ANCHOR.stableId()).trackId());
        var snapshot = table.snapshot();
        assertTrue(table.accept(RadioEmitterPlaybackState.stopped(ANCHOR, 6, 0)));
        assertFalse(table.get(ANCHOR.stableId()).playing());
        assertTrue(snapshot.stream().allMatch(RadioEmitterPlaybackState::playing));
        table.remove(ANCHOR.stableId());
        assertTrue(table.accept(playing(ANCHOR, 0, "after removal", 1, 32, null)));
    }
}
