package dev.dorletix.automobility.autoradio.server;

import java.util.Objects;

/**
 * A per-tick token bucket that parks only the newest refused value, so a burst of controls ends
 * with the last one applied instead of the first ones. Server thread only.
 */
final class LatestTickTokenBucket<T> {
    private final int burst;
    private final long refillTicks;
    private int tokens;
    // The tick from which the next token is counted; reset whenever the bucket is full.
    private long refillFromTick;
    private T held;

    LatestTickTokenBucket(int burst, long refillTicks) {
        if (burst <= 0 || refillTicks <= 0L) throw new IllegalArgumentException("token bucket outside policy");
        this.burst = burst;
        this.refillTicks = refillTicks;
        this.tokens = burst;
    }

    /** True means apply the value now; false means it is held as the newest until a token returns. */
    boolean offer(T value, long tick) {
        Objects.requireNonNull(value, "value");
        refill(tick);
        if (tokens > 0) {
            tokens--;
            // An older held value is superseded by this one.
            held = null;
            return true;
        }
        held = value;
        return false;
    }

    /** The held value once a token is back, taking that token; otherwise null. */
    T poll(long tick) {
        if (held == null) return null;
        refill(tick);
        if (tokens == 0) return null;
        tokens--;
        T value = held;
        held = null;
        return value;
    }

    void clear() {
        held = null;
    }

    private void refill(long tick) {
        if (tokens >= burst) {
            refillFromTick = tick;
            return;
        }
        long gained = (tick - refillFromTick) / refillTicks;
        if (gained <= 0L) return;
        if (gained >= burst - tokens) {
            tokens = burst;
            refillFromTick = tick;
        } else {
            tokens += (int) gained;
            refillFromTick += gained * refillTicks;
        }
    }
}
