/*
 * Lets one worker thread run cancellable blocking work: the worker calls begin before the work and
 * end after it, and cancel from another thread interrupts the registered worker. A cancel that
 * arrives before begin stays recorded, so begin then returns false.
 */
package dev.dorletix.automobility.autoradio.sharing;

/** Tracks a cancellable blocking session worker without losing cancellation stored before worker startup. */
public final class CancellableSessionWork {
    private volatile boolean cancelled;
    private Thread workerThread;

    public synchronized boolean begin() {
        // Clears any leftover interrupt on this thread so only a cancel after registration
        // interrupts the work.
        Thread.interrupted();
        if (cancelled) {
            return false;
        }
        workerThread = Thread.currentThread();
        return true;
    }

    public synchronized void end() {
        if (workerThread == Thread.currentThread()) {
            workerThread = null;
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    public boolean cancelled() {
        return cancelled;
    }
}
