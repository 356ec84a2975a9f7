/*
 * Keeps the server side of shared radio playback. Player control packets are sequence-checked and
 * rate-gated, then resolved to a car, held-speaker or placed-speaker anchor; the resulting state
 * is stored under that anchor's stable id, stamped with a per-anchor revision and sent to players
 * in hearing range. Custom tracks are uploaded by the controlling player in strictly ordered
 * chunks, written on a single upload thread and broadcast only after the assembler completes;
 * listeners who can hear such a track receive it from the cache in 32768-byte chunks read on a
 * separate download thread. All maps are touched only on the server thread. Each tick, tick drains
 * delayed controls, retries and expires uploads, advances downloads and periodically rebroadcasts
 * or drops emitters, while workers hand results back through server.execute.
 */
package dev.dorletix.automobility.autoradio.server;

import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlock;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlockEntity;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.emitter.SpeakerIdentity;
import dev.dorletix.automobility.autoradio.network.RadioEmitterControlPayload;
import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackDownloadRequestPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsProtocol;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRefreshPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdatePayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateResultPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateV2Payload;
import dev.dorletix.automobility.autoradio.sharing.ByteRateBudget;
import dev.dorletix.automobility.autoradio.sharing.CancellableSessionWork;
import dev.dorletix.automobility.autoradio.sharing.SharedPlaybackTimeline;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackCache;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

final class AutoradioServerRuntime implements AutoCloseable {
    /**
     * 2400 ticks, which is two minutes at the standard 20 ticks per second; used both for idle
     * upload sessions and for how long a parked upload intent stays eligible.
     */
    private static final long UPLOAD_TIMEOUT_TICKS = 20L * 120L;
    /**
     * Every 40 ticks, which is two seconds, tick rebroadcasts each live emitter and drops the ones
     * whose anchor has gone.
     */
    private static final long RESYNC_INTERVAL_TICKS = 40L;
    // Allow a short burst, then limit sustained control traffic to one packet every two ticks.
    private static final int CONTROL_BURST = 4;
    private static final long CONTROL_REFILL_TICKS = 2L;
    /**
     * Refill interval given to each player's BoundedStopGate, which holds back stop packets that
     * arrive too quickly.
     */
    private static final long STOP_REFILL_TICKS = 2L;

    private final MinecraftServer server;
    private final Logger logger;
    private final AutoradioServerConfig config;
    private final SharedTrackCache cache;
    /**
     * Single-thread executors: the upload one runs chunk writes and assembler closes in submission
     * order, so a close queued after a session's chunks runs after them.
     */
    private final ExecutorService uploadWorker;
    private final ExecutorService downloadWorker;
    /**
     * Current playback per anchor stable id; only playing states are kept, and stops remove the
     * entry.
     */
    private final Map<UUID, ActiveEmitter> emitters = new HashMap<>();
    /**
     * Per-anchor counter bumped on every applied play, stop or drop; an upload intent or delayed
     * stop is acted on only while the revision it captured is still the latest.
     */
    private final Map<UUID, Long> revisions = new HashMap<>();
    /**
     * Highest control sequence seen per player; acceptSequence drops any packet that is not
     * strictly above it.
     */
    private final Map<UUID, Long> latestClientSequence = new HashMap<>();
    private final Map<UUID, LatestTickTokenBucket<RadioEmitterControlPayload>> controlGates =
            new HashMap<>();
    private final Map<UUID, BoundedStopGate<PendingStop>> stopGates = new HashMap<>();
    private final Map<UUID, UploadSession> uploads = new HashMap<>();
    /**
     * Player to transfer id, so each player has at most one active upload; activeUpload removes
     * the entry when its session is already gone.
     */
    private final Map<UUID, UUID> uploadByPlayer = new HashMap<>();
    private final Map<UUID, ByteRateBudget> uploadBudgets = new HashMap<>();
    /**
     * Per-player slot holding the newest upload intent that has to wait, either for the player's
     * previous session to finish closing or for a free transfer slot.
     */
    private final Map<UUID, LatestCleanupSlot<UploadSession, PendingUpload>> uploadTransitions =
            new HashMap<>();
    private final Map<UUID, DownloadSession> downloads = new HashMap<>();
    private final Map<UUID, UUID> downloadByPlayer = new HashMap<>();
    /**
     * Speaker loads reported by speakerLoaded, reconciled at the start of the next tick.
     */
    private final Map<UUID, PendingSpeakerLoad> pendingSpeakerLoads = new HashMap<>();
    /**
     * Set by close; the control, upload, download and tick handlers check it and return early.
     */
    private boolean closed;

    AutoradioServerRuntime(
            MinecraftServer server, Path cacheRoot, AutoradioServerConfig config, Logger logger
    ) throws IOException {
        this.server = Objects.requireNonNull(server, "server");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.config = Objects.requireNonNull(config, "config");
        // The cache is bounded by both total bytes and entry count from the config.
        this.cache = new SharedTrackCache(
                cacheRoot, config.cacheBytes(), config.cacheEntries());
        this.uploadWorker = newTransferWorker("Automobility Autoradio server uploads");
        this.downloadWorker = newTransferWorker("Automobility Autoradio server downloads");
    }

    private static ExecutorService newTransferWorker(String name) {
        // Daemon threads, so a worker still busy with a read or a close does not keep the JVM
        // alive.
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Entry point for play and stop packets, with stale sequences dropped first. A stop at once
     * cancels any queued play and the player's upload, then passes through the stop gate. A play
     * cancels any queued stop and passes through the token bucket. Packets a gate holds back are
     * applied on later ticks by drainPendingControls.
     */
    void handleControl(ServerPlayer player, RadioEmitterControlPayload payload) {
        ensureServerThread();
        UUID playerId = player.getUUID();
        if (closed || !acceptSequence(playerId, payload.clientSequence())) {
            return;
        }
        if (!payload.playing()) {
            // Clearing the play gate keeps a play queued before this stop from starting after it.
            var gate = controlGates.get(playerId);
            if (gate != null) {
                gate.clear();
            }
            cancelUpload(playerId);
            // The stop is offered along with whether a play was already applied for its target. If
            // the gate does not let it through now, it may come back from poll in
            // drainPendingControls.
            var stops = stopGates.computeIfAbsent(playerId,
                    ignored -> new BoundedStopGate<>(STOP_REFILL_TICKS));
            PendingStop stop = observeStop(player, payload);
            if (!stops.offer(stop, stop.hasAppliedPlay(), server.getTickCount())) {
                return;
            }
            // A stop with no observed target has nothing on the server to stop, so it is not
            // applied.
            if (stop.hasAppliedPlay() || stop.target() != null) {
                applyControl(player, payload);
            }
            return;
        }
        // A new play discards any held-back stop, so that stop cannot cut the play short when it
        // is drained later.
        var stops = stopGates.get(playerId);
        if (stops != null) {
            stops.clear();
        }
        var gate = controlGates.computeIfAbsent(playerId,
                ignored -> new LatestTickTokenBucket<>(CONTROL_BURST, CONTROL_REFILL_TICKS));
        // A held-back play waits in the bucket; drainPendingPlayControls applies whatever poll
        // returns on later ticks.
        if (!gate.offer(payload, server.getTickCount())) {
            return;
        }
        applyControl(player, payload);
    }

    /**
     * Turns a control packet into playback state. It resolves the anchor the player may control
     * right now. For stops it falls back to the emitter the player last controlled with the same
     * target, so leaving a car still stops its radio. Every applied control bumps the anchor's
     * revision, which makes any upload intent or delayed stop captured earlier stale.
     */
    private void applyControl(ServerPlayer player, RadioEmitterControlPayload payload) {
        // Stops drained from the stop gate also arrive here, so the upload is cancelled on this
        // path as well.
        if (!payload.playing()) {
            cancelUpload(player.getUUID());
        }
        ServerLevel level = player.level();
        RadioEmitterAnchor anchor = resolveControlledAnchor(player, payload);
        if (anchor == null && !payload.playing()) {
            ActiveEmitter previous = previouslyControlledEmitter(player, payload);
            if (previous != null) {
                level = previous.level();
                anchor = previous.state().anchor();
            }
        }
        if (anchor == null) return;
        // Only placed speakers have a block entity, whose settings override volume and radius.
        BluetoothSpeakerBlockEntity speaker = anchor.kind() == RadioEmitterKind.PLACED_SPEAKER
                ? speakerAt(level, BlockPos.of(anchor.packedBlockPosition()))
                : null;
        long gameTick = level.getGameTime();
        // Example: an anchor at revision 4 moves to 5 here. A PendingUpload built below carries 5,
        // and pendingCurrent rejects it once anything else bumps the counter to 6.
        long revision = revisions.merge(anchor.stableId(), 1L, Long::sum);
        if (!payload.playing()) {
            if (speaker != null) {
                speaker.rememberPlayback(speaker.settings().stationId(), false);
            }
            ActiveEmitter previous = emitters.get(anchor.stableId());
            // The previous state is reused only from the same level; otherwise a fresh stopped
            // state is built with the speaker's radius or the configured default.
            RadioEmitterPlaybackState stopped = previous != null
                    && previous.level() == level
                    ? previous.state().stopped(revision, gameTick)
                    : RadioEmitterPlaybackState.stopped(anchor, revision, gameTick,
                    speaker == null
                            ? config.audibleRadiusBlocks()
                            : speaker.settings().audibleRadiusBlocks());
            rememberAndBroadcast(level, stopped, player.getUUID());
            return;
        }

        SharedTrackDescriptor custom = payload.sharedCustomTrack();
        long durationMillis;
        if (custom != null) {
            // A custom descriptor is accepted only when sharing is enabled, the size is within the
            // configured maximum and the station is "custom". The reverse pairing, station
            // "custom" without a descriptor, is refused below.
            if (!config.customTrackSharing()
                    || custom.sizeBytes() > config.maximumTrackBytes()
                    || !"custom".equals(payload.stationId())) {
                return;
            }
            durationMillis = custom.durationMillis();
        } else {
            if ("custom".equals(payload.stationId())) return;
            durationMillis = payload.durationMillis();
        }
        // A zero or negative duration is refused, which also keeps the modulo below from dividing
        // by zero.
        if (durationMillis <= 0L) return;
        // Wraps the requested position into the track. Example: 250000 ms into a 180000 ms track
        // starts at 70000 ms.
        long position = payload.requestedPositionMillis() % durationMillis;
        // The timeline starts at the current game tick; placed speakers use their own volume and
        // radius instead of the packet's.
        RadioEmitterPlaybackState state = new RadioEmitterPlaybackState(
                anchor, revision, true, payload.stationId(), payload.trackId(),
                new SharedPlaybackTimeline(
                        position, gameTick, false, durationMillis),
                speaker == null ? payload.volume() : speaker.settings().volume(),
                speaker == null ? config.audibleRadiusBlocks()
                        : speaker.settings().audibleRadiusBlocks(),
                custom);
        // Built-in tracks are broadcast at once. Custom tracks go through handleCustomPlayback,
        // which broadcasts only once the file is cached.
        if (custom == null) {
            cancelUpload(player.getUUID());
            rememberAndBroadcast(level, state, player.getUUID());
        } else {
            handleCustomPlayback(player,
                    new PendingUpload(level, anchor, state, custom,
                            server.getTickCount()));
        }
    }

    /**
     * Runs once per tick, held-back plays first and then held-back stops. Gates of players who
     * left are removed. A drained stop is applied only if pendingStopStillCurrent finds the same
     * target at the same revision.
     */
    private void drainPendingControls(long serverTick) {
        drainPendingPlayControls(serverTick);
        // Iterates a copy so that entries can be removed from the map inside the loop.
        for (var entry : new ArrayList<>(stopGates.entrySet())) {
            UUID playerId = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                // The two-argument remove deletes the gate only if it is still the one being
                // iterated.
                stopGates.remove(playerId, entry.getValue());
                continue;
            }
            PendingStop pending = entry.getValue().poll(serverTick);
            if (pending != null && pendingStopStillCurrent(player, pending)) {
                applyControl(player, pending.payload());
            }
        }
    }

    private void drainPendingPlayControls(long serverTick) {
        for (var entry : new ArrayList<>(controlGates.entrySet())) {
            UUID playerId = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                controlGates.remove(playerId, entry.getValue());
                continue;
            }
            RadioEmitterControlPayload pending = entry.getValue().poll(serverTick);
            if (pending != null) applyControl(player, pending);
        }
    }

    /**
     * Accepts one chunk of the player's active upload. The chunk must belong to that player's
     * session, name the same SHA-256 and start exactly at queuedBytes. Chunks are therefore taken
     * strictly in order, and a resent or skipped chunk is ignored.
     */
    void handleUploadChunk(ServerPlayer player, SharedTrackChunkPayload payload) {
        ensureServerThread();
        UploadSession session = uploads.get(payload.transferId());
        if (closed || session == null
                || !session.ownerId().equals(player.getUUID())
                || !session.descriptor().sha256().equals(payload.sha256())
                || payload.offset() != session.queuedBytes()) {
            return;
        }
        byte[] bytes = payload.bytes();
        // Per-player byte budget created on the first chunk. It refills at the configured bytes
        // per second, and its second argument is at least 131072 bytes, or a quarter of the rate
        // if larger. Example: 1000000 B/s gives 250000, and 200000 B/s gives 131072.
        ByteRateBudget budget = uploadBudgets.computeIfAbsent(player.getUUID(),
                ignored -> new ByteRateBudget(config.uploadBytesPerSecond(),
                        Math.max(128L * 1024L, config.uploadBytesPerSecond() / 4L),
                        System.nanoTime()));
        // Over budget, the chunk is dropped and the client is sent a new upload request naming the
        // unchanged queuedBytes, so it resumes from the same offset.
        if (!budget.tryConsume(bytes.length, System.nanoTime())) {
            sendUploadRequest(player, session);
            return;
        }
        // queuedBytes advances on the server thread before the worker writes, so the next chunk's
        // offset check already counts this one; it can run ahead of what the assembler holds.
        session.setQueuedBytes(session.queuedBytes() + bytes.length);
        session.setLastActivityTick(server.getTickCount());
        // The write runs on the single upload worker, in the order chunks were accepted here.
        uploadWorker.execute(() -> acceptUploadChunk(session, payload.offset(), bytes, payload.crc32c()));
    }

    /**
     * Starts sending a cached custom track to a player. The track must be playing on an emitter in
     * the player's level that is audible at the player's distance, and the client must be able to
     * receive chunks. The player's earlier download is cancelled first, even if the concurrency
     * limit then refuses the new one. No chunk is sent here; tickDownloads schedules the first
     * read on the next tick.
     */
    void handleDownloadRequest(ServerPlayer player, SharedTrackDownloadRequestPayload request) {
        ensureServerThread();
        if (closed || !config.customTrackSharing()) return;
        SharedTrackDescriptor descriptor = audibleDescriptor(player, request.sha256());
        if (descriptor == null
                || !ServerPlayNetworking.canSend(player, SharedTrackChunkPayload.TYPE)) return;
        try {
            Path path = cache.find(descriptor).orElse(null);
            if (path == null) return;
            cancelDownload(player.getUUID());
            if (downloads.size() >= config.maximumConcurrentTransfers()) return;
            // The channel belongs to the session and is closed only through cancelDownload.
            FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            UUID transferId = UUID.randomUUID();
            DownloadSession session = new DownloadSession(
                    transferId, player.getUUID(), descriptor, channel, 0L, null);
            downloads.put(transferId, session);
            downloadByPlayer.put(player.getUUID(), transferId);
            logger.info("Sending shared Custom track {} ({} bytes) to {}",
                    descriptor.sha256().substring(0, 12), descriptor.sizeBytes(),
                    player.getGameProfile().name());
        } catch (IOException exception) {
            logger.warn("Could not open cached Custom track for download: {}", exception.getMessage());
        }
    }

    /**
     * The order of steps matters. Speaker loads are reconciled against emitters as they stood
     * after the previous tick. Delayed controls are applied before upload retries, so the
     * revisions a retry checks include those controls. Idle uploads are cancelled before downloads
     * advance.
     */
    void tick() {
        ensureServerThread();
        if (closed) return;
        reconcileLoadedSpeakers();
        long serverTick = server.getTickCount();
        drainPendingControls(serverTick);
        retryPendingUploads(serverTick);
        for (UploadSession session : new ArrayList<>(uploads.values())) {
            // A session with no accepted chunk for more than 2400 ticks is cancelled;
            // lastActivityTick is set when the session is created and on each accepted chunk.
            if (serverTick - session.lastActivityTick() > UPLOAD_TIMEOUT_TICKS) {
                cancelUpload(session.ownerId());
            }
        }
        tickDownloads();

        // Example: with an interval of 40, the resync runs at server ticks 0, 40, 80 and so on.
        if (serverTick % RESYNC_INTERVAL_TICKS != 0L) return;
        for (ActiveEmitter emitter : new ArrayList<>(emitters.values())) {
            Vec3 position = anchorPosition(emitter.level(), emitter.state().anchor());
            // An emitter whose anchor is no longer live, or whose entity cannot be found, is
            // dropped with a stop broadcast at its last position. Otherwise its position is
            // refreshed and its state rebroadcast, so players who have come into range receive it.
            if (!isAnchorLive(emitter.level(), emitter.state().anchor(), emitter.controllerId())
                    || position == null) {
                dropEmitter(emitter);
            } else {
                ActiveEmitter refreshed = emitter.withLastPosition(position);
                emitters.put(emitter.state().anchor().stableId(), refreshed);
                broadcast(refreshed.level(), refreshed.state(), position);
            }
        }
    }

    /**
     * Delegates to the cache, which removes partial files older than the given instant; must be
     * called on the server thread.
     */
    void cacheCleanup(Instant olderThan) throws IOException {
        ensureServerThread();
        cache.removeStalePartials(olderThan);
    }

    /**
     * Forgets all per-player state, including the sequence, so a reconnecting client may start
     * from any number. Placed speakers the player started keep playing; car and held-speaker
     * emitters they controlled are dropped.
     */
    void playerDisconnected(UUID playerId) {
        ensureServerThread();
        controlGates.remove(playerId);
        stopGates.remove(playerId);
        cancelUpload(playerId);
        latestClientSequence.remove(playerId);
        uploadBudgets.remove(playerId);
        cancelDownload(playerId);
        for (ActiveEmitter emitter : new ArrayList<>(emitters.values())) {
            if (emitter.controllerId().equals(playerId)
                    && emitter.state().anchor().kind() != RadioEmitterKind.PLACED_SPEAKER) {
                dropEmitter(emitter);
            }
        }
    }

    /**
     * Builds the same stable id that resolveControlledAnchor builds from dimension and position.
     * Unlike speakerDisabled, it also discards a queued load, since the block entity is gone.
     */
    void speakerRemoved(ServerLevel level, BlockPos position) {
        ensureServerThread();
        UUID speakerId = SpeakerIdentity.placed(
                level.dimension().identifier().toString(), position);
        pendingSpeakerLoads.remove(speakerId);
        ActiveEmitter emitter = emitters.get(speakerId);
        if (emitter != null && emitter.level() == level) dropEmitter(emitter);
    }

    void speakerDisabled(ServerLevel level, BlockPos position) {
        ensureServerThread();
        UUID speakerId = SpeakerIdentity.placed(
                level.dimension().identifier().toString(), position);
        ActiveEmitter emitter = emitters.get(speakerId);
        if (emitter != null && emitter.level() == level) dropEmitter(emitter);
    }

    /**
     * Only queues the load; reconcileLoadedSpeakers applies it on the next tick. A second load of
     * the same speaker before then replaces the first.
     */
    void speakerLoaded(ServerLevel level, BluetoothSpeakerBlockEntity speaker) {
        ensureServerThread();
        UUID speakerId = SpeakerIdentity.placed(
                level.dimension().identifier().toString(), speaker.getBlockPos());
        pendingSpeakerLoads.put(
                speakerId, new PendingSpeakerLoad(level, speaker));
    }

    /**
     * Tells each newly loaded speaker whether it is actually playing. It is playing only when a
     * playing emitter with its id exists in the same level, and then that emitter's station is
     * remembered. Otherwise the speaker's own configured station is remembered with playing false.
     */
    private void reconcileLoadedSpeakers() {
        if (pendingSpeakerLoads.isEmpty()) return;
        // Copying and clearing before the loop means any load reported during it waits for the
        // next tick instead of changing the map being read.
        Map<UUID, PendingSpeakerLoad> pending = new HashMap<>(pendingSpeakerLoads);
        pendingSpeakerLoads.clear();
        for (var entry : pending.entrySet()) {
            PendingSpeakerLoad loaded = entry.getValue();
            BluetoothSpeakerBlockEntity speaker = loaded.speaker();
            if (speaker.isRemoved()) continue;
            ActiveEmitter emitter = emitters.get(entry.getKey());
            boolean activelyPlaying = emitter != null
                    && emitter.level() == loaded.level()
                    && emitter.state().playing();
            String stationId = activelyPlaying
                    ? emitter.state().stationId()
                    : speaker.settings().stationId();
            speaker.rememberPlayback(stationId, activelyPlaying);
        }
    }

    /**
     * A squared distance above 64 means more than 8 blocks from the block centre, the same reach
     * used for controls and settings updates. claimIfNeeded runs before the snapshot is built, so
     * the snapshot reflects its outcome.
     */
    void openSpeakerSettings(ServerPlayer player, BlockPos position, boolean openNow) {
        ensureServerThread();
        if (closed || player.level() == null || player.distanceToSqr(Vec3.atCenterOf(position)) > 64.0D) {
            return;
        }
        BluetoothSpeakerBlockEntity speaker = speakerAt(player.level(), position);
        if (speaker == null) return;
        speaker.claimIfNeeded(player);
        sendSpeakerSettings(player, speaker, openNow);
    }

    /**
     * A V2 update naming a dimension other than the player's current one is answered UNAVAILABLE
     * without touching any speaker, because its position would otherwise be looked up in the wrong
     * level.
     */
    void handleSpeakerSettingsV2(ServerPlayer player, SpeakerSettingsUpdateV2Payload payload) {
        String currentDimension = player.level().dimension().identifier().toString();
        if (!payload.dimensionId().equals(currentDimension)) {
            sendSpeakerSettingsResult(player, payload.dimensionId(), payload.requestId(),
                    payload.update(), SpeakerSettingsUpdateResultPayload.Result.UNAVAILABLE);
            return;
        }
        handleSpeakerSettings(player, payload.update(), payload.dimensionId(),
                payload.requestId(), SpeakerSettingsProtocol.UpdatePath.V2);
    }

    /**
     * The LEGACY_V1 path decides which replies go back; request id 0 and the current dimension
     * only fill the reply fields.
     */
    void handleLegacySpeakerSettings(ServerPlayer player, SpeakerSettingsUpdatePayload payload) {
        // Legacy updates carry no dimension or request id of their own.
        handleSpeakerSettings(player, payload,
                player.level().dimension().identifier().toString(), 0L,
                SpeakerSettingsProtocol.UpdatePath.LEGACY_V1);
    }

    /**
     * Applies a settings update and replies according to the path's ServerReplies flags, where
     * result, refresh and legacy snapshot are independent. Out-of-reach or missing speakers get
     * UNAVAILABLE when results are wanted.
     */
    private void handleSpeakerSettings(
            ServerPlayer player, SpeakerSettingsUpdatePayload payload, String dimensionId,
            long requestId, SpeakerSettingsProtocol.UpdatePath updatePath
    ) {
        ensureServerThread();
        SpeakerSettingsProtocol.ServerReplies replies = updatePath.serverReplies();
        BlockPos position = BlockPos.of(payload.blockPosition());
        if (closed) return;
        if (player.distanceToSqr(Vec3.atCenterOf(position)) > 64.0D) {
            if (replies.result()) {
                sendSpeakerSettingsResult(player, dimensionId, requestId, payload,
                        SpeakerSettingsUpdateResultPayload.Result.UNAVAILABLE);
            }
            return;
        }
        BluetoothSpeakerBlockEntity speaker = speakerAt(player.level(), position);
        if (speaker == null) {
            if (replies.result()) {
                sendSpeakerSettingsResult(player, dimensionId, requestId, payload,
                        SpeakerSettingsUpdateResultPayload.Result.UNAVAILABLE);
            }
            return;
        }
        // Captured before applySettings, so a change that turns playback off stops the current
        // emitter through speakerDisabled.
        boolean wasEnabled = speaker.playbackAllowed();
        boolean accepted = speaker.applySettings(
                player, payload.expectedRevision(), payload.settings());
        // Redstone state is refreshed whether or not the update was accepted.
        speaker.refreshRedstoneState();
        if (wasEnabled && !speaker.playbackAllowed()) {
            speakerDisabled(player.level(), position);
        }
        if (replies.refresh()) {
            sendSpeakerSettingsRefresh(player, speaker, dimensionId, requestId);
        }
        if (replies.legacySnapshot()) {
            sendSpeakerSettings(player, speaker, true);
        }
        // Example: a rejected update that expected revision 3, against a speaker now at 4, is
        // STALE; one that expected 4 is DENIED.
        SpeakerSettingsUpdateResultPayload.Result result =
                accepted ? SpeakerSettingsUpdateResultPayload.Result.APPLIED
                        : payload.expectedRevision() != speaker.revision()
                        ? SpeakerSettingsUpdateResultPayload.Result.STALE
                        : SpeakerSettingsUpdateResultPayload.Result.DENIED;
        if (replies.result()) {
            sendSpeakerSettingsResult(player, dimensionId, requestId, payload, result);
        }
    }

    /**
     * Returns an anchor only if the player may control it right now, and null if any check fails.
     * Valid targets are a car the player is driving within 8 blocks, the player while holding a
     * speaker, or a placed speaker within 8 blocks that the player may control, that allows
     * playback and that has ENABLED set.
     */
    private RadioEmitterAnchor resolveControlledAnchor(
            ServerPlayer player, RadioEmitterControlPayload payload
    ) {
        ServerLevel level = player.level();
        return switch (payload.targetKind()) {
            case AUTOMOBILE -> {
                Entity target = level.getEntity(payload.targetEntityId());
                yield target instanceof AutomobileEntity automobile
                        && automobile.isDriving(player)
                        && automobile.distanceToSqr(player) <= 64.0D
                        ? RadioEmitterAnchor.automobile(automobile.getUUID(), automobile.getId())
                        : null;
            }
            // The held-speaker anchor uses the player's own UUID and entity id, so each player has
            // at most one.
            case HELD_SPEAKER -> payload.targetEntityId() == player.getId()
                    && AutoradioContent.isSpeakerHeld(player)
                    ? RadioEmitterAnchor.heldSpeaker(player.getUUID(), player.getId())
                    : null;
            case PLACED_SPEAKER -> {
                BlockPos position = BlockPos.of(payload.targetBlockPosition());
                BluetoothSpeakerBlockEntity speaker = speakerAt(level, position);
                yield speaker != null
                        && speaker.canControl(player)
                        && speaker.playbackAllowed()
                        && level.getBlockState(position).getValue(BluetoothSpeakerBlock.ENABLED)
                        && player.distanceToSqr(Vec3.atCenterOf(position)) <= 64.0D
                        ? RadioEmitterAnchor.placedSpeaker(
                        SpeakerIdentity.placed(
                                level.dimension().identifier().toString(), position),
                        position.asLong())
                        : null;
            }
        };
    }

    /**
     * Linear scan for a stored emitter this player controls whose kind, and entity id or packed
     * position, match the packet. It is used when the target can no longer be resolved, for
     * example after leaving the car.
     */
    private ActiveEmitter previouslyControlledEmitter(
            ServerPlayer player, RadioEmitterControlPayload payload
    ) {
        for (ActiveEmitter emitter : emitters.values()) {
            RadioEmitterAnchor anchor = emitter.state().anchor();
            if (!emitter.controllerId().equals(player.getUUID())
                    || anchor.kind() != payload.targetKind()) continue;
            boolean targetMatches = switch (anchor.kind()) {
                case AUTOMOBILE, HELD_SPEAKER -> anchor.entityId() == payload.targetEntityId();
                case PLACED_SPEAKER ->
                        anchor.packedBlockPosition() == payload.targetBlockPosition();
            };
            if (targetMatches) return emitter;
        }
        return null;
    }

    /**
     * Captures at receipt what the stop would act on: the anchor the player can control now, or
     * else the one they controlled before, together with that anchor's revision. hasAppliedPlay is
     * true when an emitter for either is stored.
     */
    private PendingStop observeStop(
            ServerPlayer player, RadioEmitterControlPayload payload
    ) {
        RadioEmitterAnchor currentlyControlled =
                resolveControlledAnchor(player, payload);
        ActiveEmitter previous = previouslyControlledEmitter(player, payload);
        boolean hasAppliedPlay = currentlyControlled != null
                && emitters.containsKey(currentlyControlled.stableId())
                || previous != null;
        RadioEmitterAnchor observed = currentlyControlled != null
                ? currentlyControlled
                : previous == null ? null : previous.state().anchor();
        ObservedTargetGeneration<UUID> target = observed == null ? null
                : new ObservedTargetGeneration<>(observed.stableId(),
                revisions.getOrDefault(observed.stableId(), 0L));
        return new PendingStop(payload, target, hasAppliedPlay);
    }

    /**
     * A delayed stop is applied only if the player can still control the same anchor and its
     * revision has not moved since the stop was observed; a play applied in between makes it
     * stale.
     */
    private boolean pendingStopStillCurrent(
            ServerPlayer player, PendingStop pending
    ) {
        if (pending.target() == null) return false;
        RadioEmitterAnchor current = resolveControlledAnchor(player, pending.payload());
        return current != null
                && pending.target().stillCurrent(current.stableId(),
                revisions.getOrDefault(current.stableId(), 0L));
    }

    /**
     * Cars must still be driven by the controlling player in this level. Held speakers must be the
     * controller themselves, still holding one. Placed speakers only need to allow playback with
     * ENABLED set, so they survive their controller leaving.
     */
    private boolean isAnchorLive(ServerLevel level, RadioEmitterAnchor anchor, UUID controllerId) {
        return switch (anchor.kind()) {
            case AUTOMOBILE -> {
                Entity entity = level.getEntity(anchor.entityId());
                ServerPlayer controller = server.getPlayerList().getPlayer(controllerId);
                yield entity instanceof AutomobileEntity automobile
                        && entity.getUUID().equals(anchor.stableId())
                        && controller != null
                        && controller.level() == level
                        && automobile.isDriving(controller);
            }
            case HELD_SPEAKER -> {
                Entity entity = level.getEntity(anchor.entityId());
                yield entity instanceof ServerPlayer player
                        && player.getUUID().equals(anchor.stableId())
                        && player.getUUID().equals(controllerId)
                        && AutoradioContent.isSpeakerHeld(player);
            }
            case PLACED_SPEAKER -> {
                BlockPos position = BlockPos.of(anchor.packedBlockPosition());
                BluetoothSpeakerBlockEntity speaker = speakerAt(level, position);
                yield speaker != null
                        && speaker.playbackAllowed()
                        && level.getBlockState(position).getValue(BluetoothSpeakerBlock.ENABLED);
            }
        };
    }

    /**
     * Placed speakers sound from the block centre. Entities sound from 0.8 blocks above their
     * position, and only while the entity found by id carries the anchor's UUID; that check
     * rejects a different entity that now has the same id.
     */
    private Vec3 anchorPosition(ServerLevel level, RadioEmitterAnchor anchor) {
        if (anchor.kind() == RadioEmitterKind.PLACED_SPEAKER) {
            return Vec3.atCenterOf(BlockPos.of(anchor.packedBlockPosition()));
        }
        Entity entity = level.getEntity(anchor.entityId());
        return entity != null && entity.getUUID().equals(anchor.stableId())
                ? entity.position().add(0.0D, 0.8D, 0.0D)
                : null;
    }

    /**
     * Removes the emitter and bumps the revision so pending work for it goes stale. It also resets
     * a placed speaker's remembered playback and broadcasts the stop at lastPosition, because the
     * anchor may no longer have a position.
     */
    private void dropEmitter(ActiveEmitter emitter) {
        RadioEmitterAnchor anchor = emitter.state().anchor();
        emitters.remove(anchor.stableId());
        long revision = revisions.merge(anchor.stableId(), 1L, Long::sum);
        RadioEmitterPlaybackState stopped =
                emitter.state().stopped(revision, emitter.level().getGameTime());
        if (anchor.kind() == RadioEmitterKind.PLACED_SPEAKER) {
            BluetoothSpeakerBlockEntity speaker =
                    speakerAt(emitter.level(), BlockPos.of(anchor.packedBlockPosition()));
            if (speaker != null) {
                speaker.rememberPlayback(speaker.settings().stationId(), false);
            }
        }
        broadcast(emitter.level(), stopped, emitter.lastPosition());
    }

    /**
     * Decides what happens to a custom play. If the same track is already uploading, mismatched
     * metadata cancels it; otherwise the session is retargeted and the request resent. If a
     * cleanup is running or a different upload is active, the intent is parked and the old session
     * closed, and uploadCleanupFinished resumes it. Otherwise the track is broadcast at once if
     * cached, or an upload is started. If all transfer slots are busy, the intent is parked for
     * retryPendingUploads.
     */
    private void handleCustomPlayback(ServerPlayer player, PendingUpload pending) {
        UUID playerId = player.getUUID();
        UploadSession active = activeUpload(playerId);
        if (active != null && active.descriptor().sha256()
                .equals(pending.descriptor().sha256())) {
            if (!active.transferCompatible(pending.descriptor())) {
                logger.warn("Rejected conflicting metadata for active shared Custom track {}",
                        pending.descriptor().sha256().substring(0, 12));
                cancelUpload(playerId);
                return;
            }
            active.replaceIntent(pending);
            sendUploadRequest(player, active);
            return;
        }
        var transition = uploadTransitions.computeIfAbsent(playerId,
                ignored -> new LatestCleanupSlot<>());
        if (transition.cleanupInProgress()) {
            transition.replaceLatest(pending);
            return;
        }
        if (active != null) {
            transition.replaceLatest(pending);
            detachSession(active);
            scheduleUploadCleanup(active);
            return;
        }
        try {
            // The cache is checked before any upload starts, so a track already stored plays
            // without a transfer.
            if (cache.find(pending.descriptor()).isPresent()) {
                cancelUpload(playerId);
                rememberAndBroadcast(pending.level(), pending.desiredState(), playerId);
                removeIdleTransition(playerId);
                return;
            }
            // tryStartUpload returns false only when the transfer slots are full; the intent is
            // then parked and retried next tick. A stale intent returns true and is dropped.
            if (!tryStartUpload(player, pending)) {
                transition.replaceLatest(pending);
            }
            removeIdleTransition(playerId);
        } catch (IOException exception) {
            transition.clearLatest();
            removeIdleTransition(playerId);
            logger.warn("Could not prepare shared Custom track upload: {}", exception.getMessage());
        }
    }

    /**
     * The new session starts with queuedBytes 0, so the request tells the client to send from
     * offset 0.
     */
    private boolean tryStartUpload(ServerPlayer player, PendingUpload pending) throws IOException {
        if (closed || !pendingCurrent(player, pending)
                || !ServerPlayNetworking.canSend(player, SharedTrackUploadRequestPayload.TYPE)) {
            return true;
        }
        if (uploads.size() >= config.maximumConcurrentTransfers()) return false;
        SharedTrackAssembler assembler = cache.beginReceive(pending.descriptor());
        UUID transferId = UUID.randomUUID();
        UploadSession session = new UploadSession(transferId, player.getUUID(),
                pending.descriptor(), assembler, pending.level(),
                pending.anchor(), pending.desiredState(), 0L,
                server.getTickCount());
        uploads.put(transferId, session);
        uploadByPlayer.put(player.getUUID(), transferId);
        sendUploadRequest(player, session);
        logger.info("Requesting shared Custom track {} ({} bytes) from {}",
                pending.descriptor().sha256().substring(0, 12),
                pending.descriptor().sizeBytes(), player.getGameProfile().name());
        return true;
    }

    /**
     * Each tick, every slot not waiting on a cleanup gives up its parked intent and feeds it back
     * to handleCustomPlayback. Intents older than 2400 ticks, or belonging to players who left,
     * are dropped, and empty slots are removed.
     */
    private void retryPendingUploads(long serverTick) {
        for (var entry : new ArrayList<>(uploadTransitions.entrySet())) {
            var transition = entry.getValue();
            if (transition.cleanupInProgress()) continue;
            PendingUpload pending = transition.takeLatest();
            if (pending == null) {
                removeIdleTransition(entry.getKey());
                continue;
            }
            if (TickAgeLimit.expired(pending.requestedAtTick(), serverTick,
                    UPLOAD_TIMEOUT_TICKS)) {
                removeIdleTransition(entry.getKey());
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                removeIdleTransition(entry.getKey());
                continue;
            }
            handleCustomPlayback(player, pending);
        }
    }

    /**
     * An intent is current while the player is in the same level, no later control has changed the
     * anchor's revision, and the anchor is live for that player.
     */
    private boolean pendingCurrent(ServerPlayer player, PendingUpload pending) {
        return player.level() == pending.level()
                && Objects.equals(revisions.get(pending.anchor().stableId()),
                pending.desiredState().revision())
                && isAnchorLive(pending.level(), pending.anchor(), player.getUUID());
    }

    /**
     * Resolves the player's upload through both maps, and removes the player entry if its session
     * is already gone.
     */
    private UploadSession activeUpload(UUID playerId) {
        UUID transferId = uploadByPlayer.get(playerId);
        if (transferId == null) return null;
        UploadSession session = uploads.get(transferId);
        if (session == null) uploadByPlayer.remove(playerId, transferId);
        return session;
    }

    /**
     * Asks the client to send from queuedBytes in 32768-byte chunks at the configured rate. It is
     * also used to resume after a budget refusal or a retargeted intent.
     */
    private void sendUploadRequest(ServerPlayer player, UploadSession session) {
        if (!ServerPlayNetworking.canSend(player, SharedTrackUploadRequestPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new SharedTrackUploadRequestPayload(
                session.transferId(), session.descriptor().sha256(),
                session.queuedBytes(), 32768,
                config.uploadBytesPerSecond()));
    }

    /**
     * Runs on the upload worker. beginWork refuses work once the session is cancelled, and
     * cancelled is checked again around the write. When received bytes reach the descriptor's
     * size, the assembler is completed and the result is handed back to the server thread. Write
     * or completion errors go to failUpload on that thread.
     */
    private void acceptUploadChunk(
            UploadSession session, long offset, byte[] bytes, int crc32c
    ) {
        if (!session.beginWork()) return;
        try {
            if (session.cancelled()) return;
            session.assembler().accept(offset, bytes, crc32c);
            if (session.cancelled()) return;
            // Example: a 100000-byte track completes on the chunk that brings receivedBytes to
            // exactly 100000.
            if (session.assembler().receivedBytes() == session.descriptor().sizeBytes()) {
                session.assembler().complete();
                if (!session.cancelled()) server.execute(() -> finishUpload(session));
            }
        } catch (IOException exception) {
            if (!session.cancelled()) server.execute(() -> failUpload(session, exception));
        } finally {
            session.endWork();
        }
    }

    /**
     * Keeps at most one read in flight per session on the download worker. A session without one
     * gets a read scheduled. A finished read is sent, the offset advanced and the next read
     * scheduled, so each session sends at most one chunk per tick. Example: a 100000-byte track
     * goes out as chunks at 0, 32768, 65536 and 98304, the last one 1696 bytes, and the session
     * closes when the offset reaches 100000.
     */
    private void tickDownloads() {
        for (DownloadSession session : new ArrayList<>(downloads.values())) {
            if (session.pending() == null) {
                session.setPending(CompletableFuture.supplyAsync(
                        () -> readDownloadChunk(session), downloadWorker));
                continue;
            }
            if (!session.pending().isDone()) continue;
            DownloadChunk chunk;
            try {
                // join runs only after isDone, so it does not block the server thread; a read
                // failure arrives wrapped in CompletionException.
                chunk = session.pending().join();
            } catch (CompletionException exception) {
                logger.warn("Shared Custom track download stopped: {}", rootMessage(exception));
                cancelDownload(session.playerId());
                continue;
            }
            session.setPending(null);
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId());
            // A null chunk means nothing remained to read; the download also ends if the player
            // left or cannot take chunks.
            if (chunk == null || player == null
                    || !ServerPlayNetworking.canSend(player, SharedTrackChunkPayload.TYPE)) {
                cancelDownload(session.playerId());
                continue;
            }
            ServerPlayNetworking.send(player, new SharedTrackChunkPayload(
                    session.transferId(), session.descriptor().sha256(),
                    chunk.offset(), chunk.bytes(),
                    SharedTrackAssembler.crc32c(chunk.bytes())));
            session.setOffset(chunk.offset() + chunk.bytes().length);
            if (session.offset() >= session.descriptor().sizeBytes()) {
                cancelDownload(session.playerId());
            } else {
                session.setPending(CompletableFuture.supplyAsync(
                        () -> readDownloadChunk(session), downloadWorker));
            }
        }
    }

    /**
     * Reads up to 32768 bytes at the session offset using positional reads, so the channel's own
     * position is never moved. A file shorter than its descriptor becomes an IOException, which
     * reaches tickDownloads as a CompletionException.
     */
    private DownloadChunk readDownloadChunk(DownloadSession session) {
        try {
            long remaining = session.descriptor().sizeBytes() - session.offset();
            if (remaining <= 0L) return null;
            int length = (int) Math.min(32768L, remaining);
            ByteBuffer buffer = ByteBuffer.allocate(length);
            int total = 0;
            while (buffer.hasRemaining()) {
                int read = session.channel().read(buffer, session.offset() + total);
                if (read < 0) break;
                if (read == 0) continue;
                total += read;
            }
            if (total != length) throw new IOException("cached Custom track ended before its descriptor");
            return new DownloadChunk(session.offset(), buffer.array());
        } catch (IOException exception) {
            throw new CompletionException(exception);
        }
    }

    /**
     * Returns a descriptor only if an emitter in the player's level is playing that exact hash and
     * the player is within its audible distance; any other request gets null, and nothing is sent.
     */
    private SharedTrackDescriptor audibleDescriptor(ServerPlayer player, String sha256) {
        ServerLevel playerLevel = player.level();
        for (ActiveEmitter emitter : emitters.values()) {
            SharedTrackDescriptor descriptor = emitter.state().sharedCustomTrack();
            if (descriptor == null || !descriptor.sha256().equals(sha256)
                    || emitter.level() != playerLevel) continue;
            Vec3 position = anchorPosition(emitter.level(), emitter.state().anchor());
            if (position != null && emitter.state().isAudibleAtDistanceSquared(
                    player.distanceToSqr(position))) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Ignores a session that is no longer registered, such as one cancelled after its last write
     * was queued. The session is detached without closing the assembler, since complete succeeded.
     * The state is broadcast only if the anchor is still live and no later control changed its
     * revision; otherwise the cached file simply waits for a later play.
     */
    private void finishUpload(UploadSession session) {
        ensureServerThread();
        if (uploads.get(session.transferId()) != session) return;
        removeSession(session, false);
        if (!isAnchorLive(session.level(), session.anchor(), session.ownerId())
                || !Objects.equals(revisions.get(session.anchor().stableId()),
                session.desiredState().revision())) {
            return;
        }
        logger.info("Verified and cached shared Custom track {} ({} bytes)",
                session.descriptor().sha256().substring(0, 12), session.descriptor().sizeBytes());
        rememberAndBroadcast(session.level(), session.desiredState(), session.ownerId());
    }

    /**
     * Unlike finishUpload, this path closes the assembler on the worker through
     * scheduleUploadCleanup.
     */
    private void failUpload(UploadSession session, IOException exception) {
        ensureServerThread();
        if (uploads.get(session.transferId()) != session) return;
        logger.warn("Rejected shared Custom track upload: {}", exception.getMessage());
        removeSession(session, true);
    }

    /**
     * Example: after sequence 7, a packet numbered 7 or 5 is dropped, while 8 is accepted and
     * recorded.
     */
    private boolean acceptSequence(UUID playerId, long sequence) {
        Long previous = latestClientSequence.get(playerId);
        if (previous != null && sequence <= previous) return false;
        latestClientSequence.put(playerId, sequence);
        return true;
    }

    /**
     * A playing state is stored only when its anchor has a position; otherwise nothing is stored
     * or sent. A stopped state removes the emitter and falls back to its last position, so
     * listeners near where it was still hear the stop. Placed speakers remember the playing
     * station, or their own configured station when stopped.
     */
    private void rememberAndBroadcast(
            ServerLevel level, RadioEmitterPlaybackState state, UUID controllerId
    ) {
        UUID emitterId = state.anchor().stableId();
        ActiveEmitter previous = emitters.get(emitterId);
        Vec3 position = anchorPosition(level, state.anchor());
        if (state.playing()) {
            if (position == null) return;
            emitters.put(emitterId, new ActiveEmitter(
                    level, state, controllerId, position));
        } else {
            emitters.remove(emitterId);
            if (position == null && previous != null) {
                position = previous.lastPosition();
            }
        }
        if (state.anchor().kind() == RadioEmitterKind.PLACED_SPEAKER) {
            BluetoothSpeakerBlockEntity speaker = speakerAt(
                    level, BlockPos.of(state.anchor().packedBlockPosition()));
            if (speaker != null) {
                String station = state.playing()
                        ? state.stationId()
                        : speaker.settings().stationId();
                speaker.rememberPlayback(station, state.playing());
            }
        }
        broadcast(level, state, position);
    }

    /**
     * Full snapshot of the speaker, including the block's STATUS and ENABLED values and this
     * player's control and manage rights, with the openScreen flag passed through.
     */
    private void sendSpeakerSettings(
            ServerPlayer player, BluetoothSpeakerBlockEntity speaker, boolean openScreen
    ) {
        if (!ServerPlayNetworking.canSend(player, SpeakerSettingsPayload.TYPE)) return;
        BlockStateView view = BlockStateView.of(speaker);
        ServerPlayNetworking.send(player, new SpeakerSettingsPayload(
                speaker.getBlockPos().asLong(), speaker.revision(),
                speaker.ownerName(), speaker.settings(), view.visualState(),
                view.enabled(), speaker.canControl(player), speaker.canManage(player),
                openScreen));
    }

    /**
     * A client that cannot take the refresh packet gets a full snapshot with openScreen true
     * instead. Otherwise the snapshot travels inside a refresh tied to the dimension and request
     * id, with openScreen false.
     */
    private void sendSpeakerSettingsRefresh(
            ServerPlayer player, BluetoothSpeakerBlockEntity speaker,
            String dimensionId, long requestId
    ) {
        if (!ServerPlayNetworking.canSend(player, SpeakerSettingsRefreshPayload.TYPE)) {
            sendSpeakerSettings(player, speaker, true);
            return;
        }
        BlockStateView view = BlockStateView.of(speaker);
        SpeakerSettingsPayload snapshot = new SpeakerSettingsPayload(
                speaker.getBlockPos().asLong(), speaker.revision(),
                speaker.ownerName(), speaker.settings(), view.visualState(),
                view.enabled(), speaker.canControl(player), speaker.canManage(player),
                false);
        ServerPlayNetworking.send(player,
                new SpeakerSettingsRefreshPayload(dimensionId, requestId, snapshot));
    }

    /**
     * Echoes the request's position and expected revision along with the outcome; skipped if the
     * client cannot receive result packets.
     */
    private void sendSpeakerSettingsResult(
            ServerPlayer player,
            String dimensionId,
            long requestId,
            SpeakerSettingsUpdatePayload request,
            SpeakerSettingsUpdateResultPayload.Result result
    ) {
        if (!ServerPlayNetworking.canSend(player, SpeakerSettingsUpdateResultPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new SpeakerSettingsUpdateResultPayload(
                dimensionId, requestId, request.blockPosition(), request.expectedRevision(), result));
    }

    /**
     * The block state is checked before the block entity, so a speaker block entity at a position
     * whose block is not a speaker is ignored.
     */
    private static BluetoothSpeakerBlockEntity speakerAt(ServerLevel level, BlockPos position) {
        if (!AutoradioContent.isBluetoothSpeaker(level.getBlockState(position))) return null;
        return level.getBlockEntity(position) instanceof BluetoothSpeakerBlockEntity speaker
                ? speaker : null;
    }

    /**
     * Reads STATUS and ENABLED from the block state held by the speaker entity.
     */
    private record BlockStateView(SpeakerVisualState visualState, boolean enabled) {
        static BlockStateView of(BluetoothSpeakerBlockEntity speaker) {
            BlockState state = speaker.getBlockState();
            return new BlockStateView(
                    state.getValue(BluetoothSpeakerBlock.STATUS),
                    state.getValue(BluetoothSpeakerBlock.ENABLED));
        }
    }

    /**
     * Sends to every player in the level within audible distance of the position, plus every
     * passenger of a car anchor regardless of distance. The LinkedHashSet ensures a player who is
     * both gets a single packet. Nothing is sent without a position.
     */
    private void broadcast(
            ServerLevel level, RadioEmitterPlaybackState state, Vec3 position
    ) {
        if (position == null) return;
        RadioEmitterStatePayload payload = new RadioEmitterStatePayload(state);
        LinkedHashSet<ServerPlayer> recipients = new LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            if (state.isAudibleAtDistanceSquared(player.distanceToSqr(position))) {
                recipients.add(player);
            }
        }
        if (state.anchor().kind() == RadioEmitterKind.AUTOMOBILE) {
            Entity entity = level.getEntity(state.anchor().entityId());
            if (entity instanceof AutomobileEntity automobile) {
                for (Entity passenger : automobile.getPassengers()) {
                    if (passenger instanceof ServerPlayer player) recipients.add(player);
                }
            }
        }
        for (ServerPlayer recipient : recipients) {
            if (ServerPlayNetworking.canSend(recipient, RadioEmitterStatePayload.TYPE)) {
                ServerPlayNetworking.send(recipient, payload);
            }
        }
    }

    /**
     * Drops any parked intent, then detaches the active session and closes it asynchronously. The
     * slot stays while that cleanup runs and is removed only once idle.
     */
    private void cancelUpload(UUID playerId) {
        var transition = uploadTransitions.get(playerId);
        if (transition != null) transition.clearLatest();
        UploadSession session = activeUpload(playerId);
        if (session != null) {
            detachSession(session);
            scheduleUploadCleanup(session);
        }
        removeIdleTransition(playerId);
    }

    /**
     * For players without a download this returns at once. If a read is still in flight, its
     * result is never looked at, because tickDownloads no longer sees the session.
     */
    private void cancelDownload(UUID playerId) {
        UUID transferId = downloadByPlayer.remove(playerId);
        if (transferId == null) return;
        DownloadSession session = downloads.remove(transferId);
        if (session != null) {
            try {
                session.channel().close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * With closeAssembler true the session goes through cleanup, which afterwards resumes any
     * parked intent; with false it is only detached, and the slot is removed if idle.
     */
    private void removeSession(UploadSession session, boolean closeAssembler) {
        detachSession(session);
        if (closeAssembler) {
            scheduleUploadCleanup(session);
        } else {
            removeIdleTransition(session.ownerId());
        }
    }

    /**
     * Two-argument removes leave the maps alone if they already point at a different session.
     */
    private void detachSession(UploadSession session) {
        uploads.remove(session.transferId(), session);
        uploadByPlayer.remove(session.ownerId(), session.transferId());
    }

    /**
     * Only one cleanup per player may be in flight, and a second one throws. The session is
     * cancelled before the close is queued, so chunk tasks already queued ahead of it skip their
     * writes. The close then runs after them on the same thread before control returns to the
     * server thread.
     */
    private void scheduleUploadCleanup(UploadSession session) {
        var transition = uploadTransitions.computeIfAbsent(session.ownerId(),
                ignored -> new LatestCleanupSlot<>());
        if (!transition.beginCleanup(session)) {
            throw new IllegalStateException(
                    "multiple Autoradio upload cleanups for one player");
        }
        session.cancel();
        uploadWorker.execute(() -> {
            closeAssembler(session.assembler());
            server.execute(() -> uploadCleanupFinished(session));
        });
    }

    /**
     * Back on the server thread, completeCleanup must match this session. The newest parked
     * intent, if it has not expired and the player is online, is then fed to handleCustomPlayback.
     */
    private void uploadCleanupFinished(UploadSession session) {
        ensureServerThread();
        var transition = uploadTransitions.get(session.ownerId());
        if (transition == null || !transition.completeCleanup(session)) return;
        PendingUpload pending = transition.takeLatest();
        removeIdleTransition(session.ownerId());
        if (closed || pending == null
                || TickAgeLimit.expired(pending.requestedAtTick(),
                server.getTickCount(), UPLOAD_TIMEOUT_TICKS)) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(session.ownerId());
        if (player != null) handleCustomPlayback(player, pending);
    }

    /**
     * A slot is removed only when idle, so a slot that holds an intent or has a cleanup running
     * survives.
     */
    private void removeIdleTransition(UUID playerId) {
        var transition = uploadTransitions.get(playerId);
        if (transition != null && transition.idle()) {
            uploadTransitions.remove(playerId, transition);
        }
    }

    /**
     * Close failures are only logged at debug level; by this point the session is already
     * detached.
     */
    private void closeAssembler(SharedTrackAssembler assembler) {
        try {
            assembler.close();
        } catch (IOException exception) {
            logger.debug("Could not remove partial Autoradio upload", exception);
        }
    }

    /**
     * The maps here are plain HashMaps; worker threads reach this state only through
     * server.execute callbacks that run on the server thread.
     */
    private void ensureServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Autoradio server state used off-thread");
        }
    }

    /**
     * Walks to the innermost cause. Example: a CompletionException wrapping an IOException with no
     * message yields "IOException".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * The closed flag stops new work first. Uploads are then cancelled, which queues their
     * assemblers for closing, parked intents are cleared and downloads close their channels.
     * Finally the upload worker is shut down so queued closes still run, while the download worker
     * is stopped at once.
     */
    @Override
    public void close() {
        ensureServerThread();
        closed = true;
        controlGates.clear();
        stopGates.clear();
        for (UUID playerId : new ArrayList<>(uploadByPlayer.keySet())) cancelUpload(playerId);
        for (var transition : uploadTransitions.values()) transition.clearLatest();
        pendingSpeakerLoads.clear();
        for (UUID playerId : new ArrayList<>(downloadByPlayer.keySet())) cancelDownload(playerId);
        uploadWorker.shutdown();
        downloadWorker.shutdownNow();
    }

    /**
     * lastPosition is the anchor position last seen, used for stop broadcasts once the anchor can
     * no longer be located.
     */
    private record ActiveEmitter(
            ServerLevel level, RadioEmitterPlaybackState state, UUID controllerId, Vec3 lastPosition
    ) {
        private ActiveEmitter withLastPosition(Vec3 position) {
            return new ActiveEmitter(level, state, controllerId, position);
        }
    }

    /**
     * requestedAtTick is the server tick of the original request. Retries reuse the same record,
     * so an intent expires 2400 ticks after it was made however often it is parked again.
     */
    private record PendingUpload(
            ServerLevel level,
            RadioEmitterAnchor anchor,
            RadioEmitterPlaybackState desiredState,
            SharedTrackDescriptor descriptor,
            long requestedAtTick
    ) {
    }

    /**
     * Pairs the load with its level, so reconciliation matches emitters in that level only.
     */
    private record PendingSpeakerLoad(
            ServerLevel level, BluetoothSpeakerBlockEntity speaker
    ) {
    }

    /**
     * target holds the anchor id and revision seen at receipt, or is null when there was nothing
     * to stop.
     */
    private record PendingStop(
            RadioEmitterControlPayload payload,
            ObservedTargetGeneration<UUID> target,
            boolean hasAppliedPlay
    ) {
    }

    private record DownloadChunk(long offset, byte[] bytes) {
    }

    /**
     * offset is advanced on the server thread only after the in-flight read has completed; pending
     * is null when no read is scheduled.
     */
    private static final class DownloadSession {
        private final UUID transferId;
        private final UUID playerId;
        private final SharedTrackDescriptor descriptor;
        private final FileChannel channel;
        private long offset;
        private CompletableFuture<DownloadChunk> pending;

        private DownloadSession(
                UUID transferId, UUID playerId, SharedTrackDescriptor descriptor,
                FileChannel channel, long offset, CompletableFuture<DownloadChunk> pending
        ) {
            this.transferId = transferId;
            this.playerId = playerId;
            this.descriptor = descriptor;
            this.channel = channel;
            this.offset = offset;
            this.pending = pending;
        }

        UUID transferId() {
            return transferId;
        }

        UUID playerId() {
            return playerId;
        }

        SharedTrackDescriptor descriptor() {
            return descriptor;
        }

        FileChannel channel() {
            return channel;
        }

        long offset() {
            return offset;
        }

        void setOffset(long offset) {
            this.offset = offset;
        }

        CompletableFuture<DownloadChunk> pending() {
            return pending;
        }

        void setPending(CompletableFuture<DownloadChunk> pending) {
            this.pending = pending;
        }
    }

    /**
     * The descriptor and assembler are fixed, while level, anchor and desiredState change through
     * replaceIntent when the same track is played again. queuedBytes counts bytes accepted for
     * writing and can run ahead of the assembler.
     */
    private static final class UploadSession {
        private final UUID transferId;
        private final UUID ownerId;
        private final SharedTrackDescriptor descriptor;
        private final SharedTrackAssembler assembler;
        private ServerLevel level;
        private RadioEmitterAnchor anchor;
        private RadioEmitterPlaybackState desiredState;
        private final CancellableSessionWork work = new CancellableSessionWork();
        private long queuedBytes;
        private long lastActivityTick;

        private UploadSession(
                UUID transferId, UUID ownerId, SharedTrackDescriptor descriptor,
                SharedTrackAssembler assembler, ServerLevel level,
                RadioEmitterAnchor anchor, RadioEmitterPlaybackState desiredState,
                long queuedBytes, long lastActivityTick
        ) {
            this.transferId = transferId;
            this.ownerId = ownerId;
            this.descriptor = descriptor;
            this.assembler = assembler;
            this.level = level;
            this.anchor = anchor;
            this.desiredState = desiredState;
            this.queuedBytes = queuedBytes;
            this.lastActivityTick = lastActivityTick;
        }

        UUID transferId() {
            return transferId;
        }

        UUID ownerId() {
            return ownerId;
        }

        SharedTrackDescriptor descriptor() {
            return descriptor;
        }

        SharedTrackAssembler assembler() {
            return assembler;
        }

        ServerLevel level() {
            return level;
        }

        RadioEmitterAnchor anchor() {
            return anchor;
        }

        RadioEmitterPlaybackState desiredState() {
            return desiredState;
        }

        long queuedBytes() {
            return queuedBytes;
        }

        void setQueuedBytes(long queuedBytes) {
            this.queuedBytes = queuedBytes;
        }

        long lastActivityTick() {
            return lastActivityTick;
        }

        void setLastActivityTick(long lastActivityTick) {
            this.lastActivityTick = lastActivityTick;
        }

        /**
         * beginWork and endWork bracket each worker write; when beginWork returns false,
         * acceptUploadChunk skips the chunk.
         */
        boolean beginWork() {
            return work.begin();
        }

        void endWork() {
            work.end();
        }

        void cancel() {
            work.cancel();
        }

        boolean cancelled() {
            return work.cancelled();
        }

        /**
         * The same hash with a different size or format counts as conflicting metadata, and
         * handleCustomPlayback cancels the upload.
         */
        boolean transferCompatible(SharedTrackDescriptor candidate) {
            return descriptor.sha256().equals(candidate.sha256())
                    && descriptor.sizeBytes() == candidate.sizeBytes()
                    && descriptor.format() == candidate.format();
        }

        /**
         * Retargets the session to the newest play of the same track, so finishUpload broadcasts
         * that state and checks that revision.
         */
        void replaceIntent(PendingUpload pending) {
            level = pending.level();
            anchor = pending.anchor();
            desiredState = pending.desiredState();
        }
    }
}
