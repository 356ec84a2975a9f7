package dev.dorletix.automobility.autoradio.sharing;

/**
 * A byte token bucket: it starts full, refills at the steady rate up to the burst, and a send
 * either takes all its bytes or none. Used by one thread at a time.
 */
public final class ByteRateBudget {
    private final long bytesPerSecond;
    private final long burstBytes;
    // Fractional bytes are kept, so short ticks still add up to the exact rate.
    private double availableBytes;
    private long lastRefillNanos;

    public ByteRateBudget(long bytesPerSecond, long burstBytes, long nowNanos) {
        if (bytesPerSecond <= 0L || burstBytes <= 0L) {
            throw new IllegalArgumentException("byte budget outside policy");
        }
        this.bytesPerSecond = bytesPerSecond;
        this.burstBytes = burstBytes;
        this.availableBytes = burstBytes;
        this.lastRefillNanos = nowNanos;
    }

    public boolean tryConsume(long bytes, long nowNanos) {
        if (bytes < 0L) throw new IllegalArgumentException("negative byte count");
        // A difference, so nanoTime wraparound does not matter; a clock going back adds nothing.
        long elapsed = Math.max(0L, nowNanos - lastRefillNanos);
        lastRefillNanos = nowNanos;
        availableBytes = Math.min(burstBytes,
                availableBytes + elapsed * (double) bytesPerSecond / 1_000_000_000.0D);
        if (bytes > availableBytes) return false;
        availableBytes -= bytes;
        return true;
    }
}
