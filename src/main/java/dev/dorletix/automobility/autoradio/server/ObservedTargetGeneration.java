package dev.dorletix.automobility.autoradio.server;

import java.util.Objects;

/** A target together with the revision it had when a queued control was observed. */
record ObservedTargetGeneration<K>(K target, long generation) {
    ObservedTargetGeneration {
        Objects.requireNonNull(target, "target");
        if (generation < 0L) throw new IllegalArgumentException("negative target generation");
    }

    /** Any control applied since the observation advances the generation and voids it. */
    boolean stillCurrent(K currentTarget, long currentGeneration) {
        return target.equals(currentTarget) && generation == currentGeneration;
    }
}
