/*
 * Sends files from the registry when the server asks for them, one upload at a time. acceptRequest
 * cancels any running upload, checks the file against its descriptor and opens it. Each tick
 * either starts a read on the single reader thread, waits for it, or sends the read chunk once the
 * byte-rate budget allows, then starts the next read, so at most one chunk is read ahead of what
 * has been sent. An upload ends when the offset reaches the declared size, a read returns empty,
 * or a read fails.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.sharing.ByteRateBudget;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Serves one paced upload request at a time from a registered local file.
 *
 * <p>Chunks are read on a background reader, at most one ahead of what has been sent, and sending
 * is paced by a byte-rate budget derived from the request.</p>
 */
public final class ClientSharedTrackUploader implements AutoCloseable {
    private final ClientSharedTrackRegistry sources;
    private final Logger logger;
    private final ExecutorService reader;
    private UploadSession active;

    public ClientSharedTrackUploader(ClientSharedTrackRegistry sources, Logger logger) {
        this.sources = Objects.requireNonNull(sources, "sources");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.reader = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Automobility Autoradio upload reader");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void acceptRequest(SharedTrackUploadRequestPayload request) {
        // Resetting first means every new request ends the previous upload, even when the new one
        // is then rejected without a reply.
        reset();
        ClientSharedTrackRegistry.Source source = sources.find(request.sha256()).orElse(null);
        if (source == null || request.resumeOffset() >= source.descriptor().sizeBytes()) return;
        try {
            // The file must still match the declared size and be a regular file that is not a
            // symbolic link.
            if (Files.size(source.path()) != source.descriptor().sizeBytes()
                    || Files.isSymbolicLink(source.path())
                    || !Files.isRegularFile(source.path(), LinkOption.NOFOLLOW_LINKS)) return;
            FileChannel channel = FileChannel.open(source.path(), StandardOpenOption.READ);
            // Paces at the larger of one chunk or three quarters of the requested maximum rate,
            // with a burst of the larger of two chunks or an eighth of a second; chunk 16384 and
            // maximum 65536 per second give a pace of 49152 and a burst of 32768.
            long pacedBytesPerSecond = Math.max(
                    request.chunkBytes(), request.maximumBytesPerSecond() * 3L / 4L);
            long burstBytes = Math.max(
                    2L * request.chunkBytes(), pacedBytesPerSecond / 8L);
            active = new UploadSession(request, source, channel, request.resumeOffset(), null,
                    new ByteRateBudget(pacedBytesPerSecond, burstBytes, System.nanoTime()));
            logger.info("Uploading requested Custom track {} ({} bytes)",
                    request.sha256().substring(0, 12), source.descriptor().sizeBytes());
        } catch (IOException failure) {
            logger.warn("Could not open requested Custom track for sharing: {}", failure.getMessage());
        }
    }

    public void tick(Minecraft client) {
        UploadSession session = active;
        if (session == null || client.getConnection() == null
                || !ClientPlayNetworking.canSend(SharedTrackChunkPayload.TYPE)) return;
        if (session.pending() == null) {
            // The first tick of a session only starts the read.
            session.setPending(CompletableFuture.supplyAsync(() -> readChunk(session), reader));
            return;
        }
        // Polls without blocking; join is reached only after the future is done.
        if (!session.pending().isDone()) return;

        Optional<PreparedChunk> prepared;
        try {
            prepared = session.pending().join();
        } catch (CompletionException failure) {
            logger.warn("Custom track upload stopped: {}", rootMessage(failure));
            reset();
            return;
        }
        if (prepared.isEmpty()) { reset(); return; }

        PreparedChunk chunk = prepared.orElseThrow();
        // If the budget refuses, the completed future stays in pending and the same chunk is tried
        // again on a later tick.
        if (!session.budget().tryConsume(chunk.bytes().length, System.nanoTime())) return;

        session.setPending(null);
        ClientPlayNetworking.send(new SharedTrackChunkPayload(session.request().transferId(),
                session.request().sha256(), chunk.offset(), chunk.bytes(),
                SharedTrackAssembler.crc32c(chunk.bytes())));
        // The offset moves only after sending, and the next read is submitted afterwards, so it
        // reads from the new offset.
        session.setOffset(chunk.offset() + chunk.bytes().length);
        if (session.offset() >= session.source().descriptor().sizeBytes()) reset();
        else session.setPending(CompletableFuture.supplyAsync(() -> readChunk(session), reader));
    }

    public void reset() {
        // A read already running for the old session is discarded, because active no longer points
        // to that session.
        UploadSession previous = active;
        active = null;
        if (previous != null) {
            try { previous.channel().close(); } catch (IOException ignored) { }
        }
    }

    private Optional<PreparedChunk> readChunk(UploadSession session) {
        try {
            // Reads at the session's offset when the task runs; IOException is wrapped so join in
            // tick reports it as a CompletionException.
            return SharedTrackUploadReader.read(session.channel(), session.offset(),
                    session.source().descriptor().sizeBytes(), session.request().chunkBytes())
                    .map(bytes -> new PreparedChunk(session.offset(), bytes));
        } catch (IOException failure) { throw new CompletionException(failure); }
    }

    /**
     * Follows causes to the innermost one and falls back to its class name when it has no message.
     */
    private static String rootMessage(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * shutdownNow also interrupts a read in progress.
     */
    @Override public void close() { reset(); reader.shutdownNow(); }

    private record PreparedChunk(long offset, byte[] bytes) { }
    /**
     * offset is the next byte to send, and pending holds at most one read-ahead chunk.
     */
    private static final class UploadSession {
        private final SharedTrackUploadRequestPayload request;
        private final ClientSharedTrackRegistry.Source source;
        private final FileChannel channel;
        private long offset;
        private CompletableFuture<Optional<PreparedChunk>> pending;
        private final ByteRateBudget budget;
        private UploadSession(SharedTrackUploadRequestPayload request, ClientSharedTrackRegistry.Source source,
                FileChannel channel, long offset, CompletableFuture<Optional<PreparedChunk>> pending,
                ByteRateBudget budget) {
            this.request = request; this.source = source; this.channel = channel; this.offset = offset;
            this.pending = pending; this.budget = budget;
        }
        SharedTrackUploadRequestPayload request() { return request; }
        ClientSharedTrackRegistry.Source source() { return source; }
        FileChannel channel() { return channel; }
        long offset() { return offset; }
        void setOffset(long offset) { this.offset = offset; }
        CompletableFuture<Optional<PreparedChunk>> pending() { return pending; }
        void setPending(CompletableFuture<Optional<PreparedChunk>> pending) { this.pending = pending; }
        ByteRateBudget budget() { return budget; }
    }
}
