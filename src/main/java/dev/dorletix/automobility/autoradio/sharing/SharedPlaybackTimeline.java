package dev.dorletix.automobility.autoradio.sharing;

/** Where an emitter's track was at one game tick; every listener derives the rest from the clock. */
public record SharedPlaybackTimeline(
        long anchorPositionMillis, long anchorGameTick, boolean paused, long durationMillis) {
    /** One game tick at the normal 20 ticks a second. */
    private static final long MILLIS_PER_TICK = 50L;

    public SharedPlaybackTimeline {
        if (anchorPositionMillis < 0L || anchorGameTick < 0L || durationMillis < 0L) {
            throw new IllegalArgumentException("negative playback timeline");
        }
    }

    /**
     * No time passes before the anchor tick, since a client's clock can lag the server's. With a
     * known duration the position wraps: remote listeners loop until the next track is announced.
     */
    public long positionAt(long gameTick) {
        if (paused) return anchorPositionMillis;
        long position = anchorPositionMillis
                + Math.max(0L, gameTick - anchorGameTick) * MILLIS_PER_TICK;
        return durationMillis > 0L ? position % durationMillis : position;
    }
}
