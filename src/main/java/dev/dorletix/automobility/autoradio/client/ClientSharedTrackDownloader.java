/*
 * Resolves a shared track to a local file by checking the player's own registered files, then a
 * per-server disk cache, and finally queuing a download from the server; consent is asked before
 * any lookup for tracks that are not the player's own. Downloads run one hash at a time.
 * requestNext sends a request for the oldest queued hash, acceptChunk takes in-order chunks for
 * that hash and hands them to a single writer thread, and the writer posts finish or failCurrent
 * back through client.execute. tick retries or drops stalled requests and times out slow
 * verification. Queue state (pending, currentHash, receive) is changed without locks, while
 * writer-thread results come back only through client.execute.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackDownloadRequestPayload;
import dev.dorletix.automobility.autoradio.sharing.CancellableSessionWork;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackCache;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Resolves shared Custom tracks through a per-server local cache.
 *
 * <p>Received chunks are written by one background writer, and a file is delivered only once the
 * assembler has completed it.</p>
 */
public final class ClientSharedTrackDownloader implements AutoCloseable {
    /**
     * Cap on distinct queued hashes. A new hash beyond it is reported unavailable at once, but
     * callbacks for a hash that is already queued are always attached.
     */
    private static final int MAX_PENDING_TRACKS = 8;
    /**
     * 8 seconds with no request or accepted chunk before the current download counts as stalled.
     */
    static final long REQUEST_TIMEOUT_NANOS = 8_000_000_000L;
    /**
     * 30 seconds allowed from queuing the last declared byte until the writer reports the file
     * complete.
     */
    static final long FINALIZATION_TIMEOUT_NANOS = 30_000_000_000L;
    /**
     * Requests per track, the first included; a stall after the second request drops the track.
     */
    static final int MAX_REQUEST_ATTEMPTS = 2;

    private final Minecraft client;
    private final Path configRoot;
    private final Logger logger;
    private final ClientSharedTrackRegistry localSources;
    private final SharedAudioConsentManager consent;
    /**
     * Single thread, so chunk writes, session closes and deletes run in submission order; the
     * daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService writer;
    /**
     * Insertion-ordered and keyed by SHA-256, so requestNext always takes the oldest entry and
     * downloads run first-in first-out.
     */
    private final Map<String, PendingTrack> pending = new LinkedHashMap<>();
    /**
     * Opened lazily by cacheForCurrentServer for the server whose identity key is held in
     * cacheServerKey.
     */
    private SharedTrackCache cache;
    private String cacheServerKey;
    /**
     * Hash currently requested from the server, or null when idle; chunks for any other hash are
     * ignored.
     */
    private String currentHash;
    private ReceiveSession receive;
    /**
     * 0 means no timer is armed, and requestExpired then never reports a stall.
     */
    private long requestLastActivityNanos;

    public ClientSharedTrackDownloader(Minecraft client, Path configRoot, Logger logger,
            ClientSharedTrackRegistry localSources, SharedAudioConsentManager consent) {
        this.client = Objects.requireNonNull(client, "client");
        this.configRoot = Objects.requireNonNull(configRoot, "configRoot")
                .toAbsolutePath().normalize();
        this.logger = Objects.requireNonNull(logger, "logger");
        this.localSources = Objects.requireNonNull(localSources, "localSources");
        this.consent = Objects.requireNonNull(consent, "consent");
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Automobility Autoradio download writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void resolve(SharedTrackDescriptor descriptor, Consumer<Path> onReady) {
        resolve(descriptor, onReady, () -> { });
    }

    /**
     * Callbacks can run before this returns (local or cached hit, full queue) or later, when a
     * download completes, fails or times out.
     */
    public void resolve(SharedTrackDescriptor descriptor, Consumer<Path> onReady,
            Runnable onUnavailable) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(onReady, "onReady");
        Objects.requireNonNull(onUnavailable, "onUnavailable");
        // The player's own shared files need no consent; nothing else is looked up or requested
        // until the consent manager runs the callback.
        if (localSources.find(descriptor.sha256()).isPresent()) {
            resolveAllowed(descriptor, onReady, onUnavailable);
            return;
        }
        consent.request(client, descriptor, () -> resolveAllowed(descriptor, onReady, onUnavailable));
    }

    private void resolveAllowed(SharedTrackDescriptor descriptor, Consumer<Path> onReady,
            Runnable onUnavailable) {
        // The registry is checked again because the consent callback can run later, after the
        // registry has changed.
        Optional<ClientSharedTrackRegistry.Source> local = localSources.find(descriptor.sha256());
        if (local.isPresent()) {
            onReady.accept(local.get().path());
            return;
        }

        // A null cache means it could not be opened; a server change inside this call also clears
        // the queue.
        SharedTrackCache activeCache = cacheForCurrentServer();
        if (activeCache == null) { onUnavailable.run(); return; }
        try {
            Optional<Path> cached = activeCache.find(descriptor);
            if (cached.isPresent()) { onReady.accept(cached.get()); return; }
        } catch (IOException failure) {
            logger.warn("Could not inspect shared-radio cache", failure);
            onUnavailable.run();
            return;
        }

        enqueue(descriptor, onReady, onUnavailable);
    }

    public void acceptChunk(SharedTrackChunkPayload payload) {
        // Late chunks from an abandoned or earlier request fail this check and are dropped.
        if (!payload.sha256().equals(currentHash)) return;
        PendingTrack requested = pending.get(currentHash);
        if (requested == null) return;

        try {
            // A new transfer id starts a new session only at offset 0, so a mid-stream chunk of an
            // unknown transfer is ignored; the old session is closed first so its assembler is
            // released on the writer thread.
            if (receive == null || !receive.transferId().equals(payload.transferId())) {
                if (payload.offset() != 0L) return;
                closeReceive();
                SharedTrackCache activeCache = cacheForCurrentServer();
                if (activeCache == null) return;
                receive = new ReceiveSession(payload.transferId(), requested.descriptor(),
                        activeCache.beginReceive(requested.descriptor()), 0L);
            }

            ReceiveSession session = receive;
            // queuedBytes counts bytes handed to the writer, so only the exact next offset is
            // accepted; after two 4096-byte chunks it is 8192, and a repeated chunk at offset 4096
            // is dropped.
            if (payload.offset() != session.queuedBytes()) return;
            byte[] bytes = payload.bytes();
            session.setQueuedBytes(session.queuedBytes() + bytes.length);
            requestLastActivityNanos = System.nanoTime();
            // Once every declared byte is queued, tick stops applying the stall timeout and uses
            // the finalization timeout; markFinalizing keeps the first timestamp.
            if (transferIsFinalizing(session.queuedBytes(), session.descriptor().sizeBytes())) {
                session.markFinalizing(requestLastActivityNanos);
            }
            // The writer runs tasks in submission order, so chunks reach the assembler in offset
            // order.
            writer.execute(() -> writeChunk(session, payload.offset(), bytes, payload.crc32c()));
        } catch (IOException failure) {
            // A null session makes failCurrent fail whatever download is current.
            failCurrent(null, "Could not start shared Custom track download", failure);
        }
    }

    public void reset() {
        // Also drops the cache reference, so the next lookup reopens a cache for whichever server
        // is current.
        cancelPending();
        cache = null;
        cacheServerKey = null;
    }

    /**
     * Cancels queued and active transfers while keeping the current server's cache open.
     */
    public void cancelPending() {
        closeReceive();
        // Queued callbacks are discarded without being run.
        pending.clear();
        currentHash = null;
        requestLastActivityNanos = 0L;
    }

    public void tick() {
        // An idle tick retries requestNext, which covers requests that could not be sent when they
        // were queued.
        if (currentHash == null) { requestNext(); return; }
        long now = System.nanoTime();
        ReceiveSession activeReceive = receive;
        if (activeReceive != null && transferIsFinalizing(
                activeReceive.queuedBytes(), activeReceive.descriptor().sizeBytes())) {
            if (finalizationExpired(activeReceive.finalizingSinceNanos(), now)) {
                failCurrent(activeReceive, "Shared Custom track verification timed out",
                        new IOException("verification exceeded the time limit"));
            }
            // While finalizing, only the finalization timeout applies, whether or not it has
            // expired.
            return;
        }
        if (!requestExpired(requestLastActivityNanos, now)) return;

        // Stall path: the current request is cleared and its session closed before deciding
        // whether to retry.
        String stalledHash = currentHash;
        PendingTrack stalled = pending.get(stalledHash);
        currentHash = null;
        requestLastActivityNanos = 0L;
        closeReceive();
        if (stalled == null) { requestNext(); return; }
        // A retried entry stays in the map at its original position, so requestNext asks for the
        // same hash again and raises attempts; after the first request attempts is 1 and the track
        // is retried, after the second it is 2 and the track is dropped.
        if (stalled.attempts() < MAX_REQUEST_ATTEMPTS) {
            // Log lines take the first 12 characters of the hash, so hashes must be at least that
            // long.
            logger.debug("Retrying stalled shared Custom track {}", stalledHash.substring(0, 12));
        } else {
            pending.remove(stalledHash);
            logger.warn("Shared Custom track {} did not arrive after {} attempts",
                    stalledHash.substring(0, 12), stalled.attempts());
            stalled.unavailable();
        }
        requestNext();
    }

    /**
     * A zero timestamp means no timer is armed; with last activity at 1,000 ns, a check at
     * 8,000,001,000 ns is exactly 8 seconds later and counts as expired.
     */
    static boolean requestExpired(long lastActivityNanos, long nowNanos) {
        return lastActivityNanos > 0L && nowNanos - lastActivityNanos >= REQUEST_TIMEOUT_NANOS;
    }

    /**
     * A declared size of 0 or less never counts as finalizing, so such tracks are only covered by
     * the stall timeout.
     */
    static boolean transferIsFinalizing(long queuedBytes, long declaredBytes) {
        return declaredBytes > 0L && queuedBytes >= declaredBytes;
    }

    static boolean finalizationExpired(long finalizingSinceNanos, long nowNanos) {
        return finalizingSinceNanos > 0L
                && nowNanos - finalizingSinceNanos >= FINALIZATION_TIMEOUT_NANOS;
    }

    private void enqueue(SharedTrackDescriptor descriptor, Consumer<Path> onReady,
            Runnable onUnavailable) {
        PendingTrack existing = pending.get(descriptor.sha256());
        // Repeat requests for a hash share one download and just add their callbacks.
        if (existing != null) { existing.add(onReady, onUnavailable); return; }
        if (pending.size() >= MAX_PENDING_TRACKS) { onUnavailable.run(); return; }
        PendingTrack requested = new PendingTrack(descriptor);
        requested.add(onReady, onUnavailable);
        pending.put(descriptor.sha256(), requested);
        // Has no effect while another download is in progress.
        requestNext();
    }

    private void requestNext() {
        // Needs an idle slot, a non-empty queue, a live connection and a server that accepts the
        // request payload; otherwise a later tick tries again.
        if (currentHash != null || pending.isEmpty()
                || client.getConnection() == null
                || !ClientPlayNetworking.canSend(SharedTrackDownloadRequestPayload.TYPE)) return;
        currentHash = pending.keySet().iterator().next();
        PendingTrack requested = pending.get(currentHash);
        requested.incrementAttempts();
        requestLastActivityNanos = System.nanoTime();
        ClientPlayNetworking.send(new SharedTrackDownloadRequestPayload(currentHash));
    }

    /**
     * Runs on the writer thread. Cancellation is checked again around each step because
     * closeReceive can cancel the session from the client thread at any time.
     */
    private void writeChunk(ReceiveSession session, long offset, byte[] bytes, int crc32c) {
        if (!session.beginWork()) return;
        try {
            if (session.cancelled()) return;
            session.assembler().accept(offset, bytes, crc32c);
            if (session.cancelled()) return;
            // Completes only when received bytes exactly equal the declared size.
            if (session.assembler().receivedBytes() != session.descriptor().sizeBytes()) return;
            Path completed = session.assembler().complete();
            // Recorded so closeSessionQuietly can delete the file if the session is closed before
            // delivery.
            session.setCompletedPath(completed);
            if (!session.cancelled()) client.execute(() -> finish(session, completed));
            else deleteQuietly(completed);
        } catch (IOException failure) {
            if (!session.cancelled()) client.execute(() ->
                    failCurrent(session, "Rejected shared Custom track download", failure));
        } finally {
            session.endWork();
        }
    }

    /**
     * Runs on the client thread; a session that was cancelled, replaced, or no longer matches the
     * current hash only has its file deleted.
     */
    private void finish(ReceiveSession session, Path completed) {
        if (session.cancelled() || receive != session
                || !session.descriptor().sha256().equals(currentHash)) {
            scheduleDelete(completed);
            return;
        }
        PendingTrack ready = pending.remove(currentHash);
        currentHash = null;
        requestLastActivityNanos = 0L;
        // receive is cleared directly instead of through closeReceive, which would cancel the
        // session and delete the delivered file.
        receive = null;
        logger.info("Verified shared Custom track {} in the local cache",
                session.descriptor().sha256().substring(0, 12));
        if (ready != null) ready.ready(completed);
        requestNext();
    }

    /**
     * With a session given, errors from a session that is no longer active are ignored. A failed
     * track leaves the queue without a retry, unlike a stall.
     */
    private void failCurrent(ReceiveSession failedSession, String label, IOException failure) {
        if (failedSession != null && receive != failedSession) return;
        logger.warn("{}: {}", label, failure.getMessage());
        PendingTrack failed = currentHash == null ? null : pending.remove(currentHash);
        currentHash = null;
        requestLastActivityNanos = 0L;
        closeReceive();
        if (failed != null) failed.unavailable();
        requestNext();
    }

    /**
     * The server key is compared on every call; on a change, the queue is cleared without running
     * its callbacks, and a cache is opened under client-shared-cache in a folder named by the
     * key's first 16 characters.
     */
    private SharedTrackCache cacheForCurrentServer() {
        String serverKey = SharedAudioConsentManager.ServerIdentity.current(client).key();
        if (cache != null && serverKey.equals(cacheServerKey)) return cache;
        closeReceive();
        pending.clear();
        currentHash = null;
        requestLastActivityNanos = 0L;
        try {
            cache = new SharedTrackCache(configRoot.resolve("client-shared-cache")
                    .resolve(serverKey.substring(0, 16)), 536870912L,
                    128);
            cacheServerKey = serverKey;
            return cache;
        } catch (IOException failure) {
            logger.warn("Shared Custom radio is disabled because its local cache is unavailable", failure);
            // Clearing both fields makes the next call try to open the cache again.
            cache = null;
            cacheServerKey = null;
            return null;
        }
    }

    private void closeReceive() {
        ReceiveSession previous = receive;
        // receive is cleared before cancelling so the client thread no longer sees the session;
        // the close task runs after any writes already queued for it, and is skipped if the writer
        // has shut down.
        receive = null;
        if (previous == null) return;
        previous.cancel();
        try { writer.execute(() -> closeSessionQuietly(previous)); }
        catch (RejectedExecutionException ignored) { }
    }

    private static void closeSessionQuietly(ReceiveSession session) {
        try { session.assembler().close(); } catch (IOException ignored) {
        }
        // Deletes only a completed file the session still holds; deleteQuietly ignores null.
        deleteQuietly(session.completedPath());
    }

    private void scheduleDelete(Path path) {
        if (path == null) return;
        // Deleting on the writer thread orders it after any queued work on the same file.
        try { writer.execute(() -> deleteQuietly(path)); } catch (RejectedExecutionException ignored) { }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) return;
        try { Files.deleteIfExists(path); } catch (IOException ignored) { }
    }

    @Override
    public void close() {
        reset();
        // shutdown, not shutdownNow, so queued close and delete tasks still run.
        writer.shutdown();
    }

    private static final class PendingTrack {
        private final SharedTrackDescriptor descriptor;
        /**
         * The two callback lists grow together, one entry from each add call, and each runs in
         * registration order.
         */
        private final List<Consumer<Path>> readyCallbacks = new ArrayList<>();
        private final List<Runnable> unavailableCallbacks = new ArrayList<>();
        private int attempts;
        private PendingTrack(SharedTrackDescriptor descriptor) { this.descriptor = descriptor; }
        SharedTrackDescriptor descriptor() { return descriptor; }
        int attempts() { return attempts; }
        void incrementAttempts() { attempts++; }
        void add(Consumer<Path> onReady, Runnable onUnavailable) {
            readyCallbacks.add(onReady);
            unavailableCallbacks.add(onUnavailable);
        }
        void ready(Path path) { readyCallbacks.forEach(callback -> callback.accept(path)); }
        void unavailable() { unavailableCallbacks.forEach(Runnable::run); }
    }

    /**
     * queuedBytes and finalizingSinceNanos are used on the client thread; completedPath is
     * volatile because the writer thread sets it; work carries cancellation between threads.
     */
    private static final class ReceiveSession {
        private final UUID transferId;
        private final SharedTrackDescriptor descriptor;
        private final SharedTrackAssembler assembler;
        private long queuedBytes;
        private long finalizingSinceNanos;
        private final CancellableSessionWork work = new CancellableSessionWork();
        private volatile Path completedPath;
        private ReceiveSession(UUID transferId, SharedTrackDescriptor descriptor,
                SharedTrackAssembler assembler, long queuedBytes) {
            this.transferId = transferId;
            this.descriptor = descriptor;
            this.assembler = assembler;
            this.queuedBytes = queuedBytes;
        }
        UUID transferId() { return transferId; }
        SharedTrackDescriptor descriptor() { return descriptor; }
        SharedTrackAssembler assembler() { return assembler; }
        long queuedBytes() { return queuedBytes; }
        void setQueuedBytes(long queuedBytes) { this.queuedBytes = queuedBytes; }
        long finalizingSinceNanos() { return finalizingSinceNanos; }
        void markFinalizing(long nowNanos) {
            if (finalizingSinceNanos == 0L) finalizingSinceNanos = nowNanos;
        }
        boolean cancelled() { return work.cancelled(); }
        boolean beginWork() { return work.begin(); }
        void endWork() { work.end(); }
        void cancel() { work.cancel(); }
        Path completedPath() { return completedPath; }
        void setCompletedPath(Path completedPath) { this.completedPath = completedPath; }
    }
}
