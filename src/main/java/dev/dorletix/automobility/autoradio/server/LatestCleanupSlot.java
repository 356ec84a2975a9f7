package dev.dorletix.automobility.autoradio.server;

import java.util.Objects;

/**
 * One player's upload transition: the session whose assembler is being closed, and the newest
 * play waiting for that close to finish. Server thread only.
 */
final class LatestCleanupSlot<S, P> {
    private S cleaning;
    private P latest;

    /** False when a cleanup is already in flight; only one may run per player. */
    boolean beginCleanup(S session) {
        Objects.requireNonNull(session, "session");
        if (cleaning != null) return false;
        cleaning = session;
        return true;
    }

    /** By identity, so a late callback for another session cannot end this cleanup. */
    boolean completeCleanup(S session) {
        if (cleaning == null || cleaning != session) return false;
        cleaning = null;
        return true;
    }

    boolean cleanupInProgress() {
        return cleaning != null;
    }

    void replaceLatest(P play) {
        latest = Objects.requireNonNull(play, "play");
    }

    P takeLatest() {
        P play = latest;
        latest = null;
        return play;
    }

    void clearLatest() {
        latest = null;
    }

    boolean idle() {
        return cleaning == null && latest == null;
    }
}
