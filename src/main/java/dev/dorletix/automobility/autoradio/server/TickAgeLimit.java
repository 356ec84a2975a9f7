package dev.dorletix.automobility.autoradio.server;

/** The age rule for server-tick timestamps (parked plays and idle uploads). */
final class TickAgeLimit {
    private TickAgeLimit() {
    }

    /** Strictly older than the limit: a request exactly limitTicks old is still accepted. */
    static boolean expired(long startTick, long nowTick, long limitTicks) {
        return nowTick - startTick > limitTicks;
    }
}
