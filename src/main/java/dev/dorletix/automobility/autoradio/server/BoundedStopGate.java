package dev.dorletix.automobility.autoradio.server;

import java.util.Objects;

/**
 * Lets at most one stop through per refillTicks and parks at most one more, the newest, so a flood
 * of stops costs the server one action per window. Server thread only.
 */
final class BoundedStopGate<T> {
    private final long refillTicks;
    private boolean released;
    private long lastReleaseTick;
    private T held;

    BoundedStopGate(long refillTicks) {
        if (refillTicks <= 0L) throw new IllegalArgumentException("stop gate outside policy");
        this.refillTicks = refillTicks;
    }

    /**
     * True lets the stop through now. A refused stop is parked only when a play was applied for it
     * to end; one with nothing to act on is dropped.
     */
    boolean offer(T stop, boolean hasAppliedPlay, long tick) {
        Objects.requireNonNull(stop, "stop");
        if (open(tick)) {
            release(tick);
            return true;
        }
        if (hasAppliedPlay) held = stop;
        return false;
    }

    /** The parked stop once the gate has opened again; otherwise null. */
    T poll(long tick) {
        if (held == null || !open(tick)) return null;
        T stop = held;
        release(tick);
        return stop;
    }

    void clear() {
        held = null;
    }

    private boolean open(long tick) {
        return !released || tick - lastReleaseTick >= refillTicks;
    }

    private void release(long tick) {
        released = true;
        lastReleaseTick = tick;
        // Whatever was parked is older than what just went through.
        held = null;
    }
}
