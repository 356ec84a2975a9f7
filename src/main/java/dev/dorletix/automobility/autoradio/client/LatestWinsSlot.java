/*
 * Coalesces requests for one worker: offer stores the newest value and returns true only when the
 * caller should start a worker; otherwise it interrupts the busy worker.
 */
package dev.dorletix.automobility.autoradio.client;

import java.util.Objects;

/**
 * Runs at most one task at a time while retaining only the newest pending request.
 */
final class LatestWinsSlot<T> {
    private T latest;
    private boolean running;
    private Thread workerThread;

    synchronized boolean offer(T value) {
        latest = Objects.requireNonNull(value, "value");
        if (running) {
            interruptWorker();
            return false;
        }
        running = true;
        return true;
    }

    /**
     * The worker clears any stale interrupt, takes the newest value, and on null marks itself
     * stopped so the next offer starts a new worker.
     */
    synchronized T takeOrStop() {
        workerThread = Thread.currentThread();
        Thread.interrupted();
        T value = latest;
        latest = null;
        if (value == null) {
            running = false;
            workerThread = null;
        }
        return value;
    }

    synchronized void clear() {
        latest = null;
        interruptWorker();
    }

    private void interruptWorker() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }
}
