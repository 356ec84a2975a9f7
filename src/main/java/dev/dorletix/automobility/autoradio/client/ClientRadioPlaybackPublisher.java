package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.emitter.PlaybackFingerprint;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.network.RadioEmitterControlPayload;
import dev.dorletix.automobility.autoradio.runtime.RadioPlaybackPublisher;
import dev.dorletix.automobility.autoradio.runtime.RadioStation;
import dev.dorletix.automobility.autoradio.runtime.RadioTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.io.InterruptedIOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Client side of the shared radio: tells the server what the local controller plays on its bound
 * emitter. Custom tracks are hashed and measured on a worker first, because the server and other
 * players know them only by content hash.
 */
public final class ClientRadioPlaybackPublisher implements RadioPlaybackPublisher {
    private final Minecraft client;
    private final ClientSharedTrackRegistry sharedTracks;
    private final Logger logger;
    private final CustomTrackPreparer preparer = new CustomTrackPreparer();
    private final LatestWinsSlot<Preparation> preparations = new LatestWinsSlot<>();
    private final ExecutorService worker;
    private RadioEmitterAnchor emitter;
    /**
     * Bumped by every publish and emitter change, so a preparation finishing late for an older
     * request is dropped.
     */
    private long generation;
    private long clientSequence;
    /** What was last sent as playing for the bound emitter; null when stopped or unbound. */
    private Published published;

    public ClientRadioPlaybackPublisher(Minecraft client, ClientSharedTrackRegistry sharedTracks, Logger logger) {
        this.client = Objects.requireNonNull(client, "client");
        this.sharedTracks = Objects.requireNonNull(sharedTracks, "sharedTracks");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Radio track preparation");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void bindEmitter(RadioEmitterAnchor emitter) {
        Objects.requireNonNull(emitter, "emitter");
        if (emitter.equals(this.emitter)) return;
        this.emitter = emitter;
        // What was published belongs to the previous emitter; the controller republishes.
        forgetPublished();
    }

    @Override
    public void unbindEmitter() {
        emitter = null;
        forgetPublished();
    }

    @Override
    public void publishPlaying(RadioStation station, RadioTrack track, long positionMillis, float volume) {
        Objects.requireNonNull(station, "station");
        Objects.requireNonNull(track, "track");
        forgetPublished();
        if (emitter == null) return;
        long position = Math.max(0L, positionMillis);
        CustomTrack custom = track.customSource();
        if (custom == null) {
            sendPlaying(station.id(), track.id(), position, Math.round(track.durationSeconds() * 1_000.0D),
                    volume, null);
            return;
        }
        Preparation request = new Preparation(generation, emitter, station.id(), custom, position, volume,
                System.nanoTime());
        if (preparations.offer(request)) {
            worker.execute(this::prepareLatest);
        }
    }

    @Override
    public void publishStopped() {
        forgetPublished();
        if (emitter != null) sendStopped();
    }

    /**
     * The last published play for the bound emitter, advanced 50 ms per game tick since it was
     * sent; null when nothing plays there.
     */
    public PlaybackFingerprint playbackAt(long gameTick) {
        Published current = published;
        if (current == null) return null;
        long elapsedMillis = Math.max(0L, gameTick - current.gameTick()) * 50L;
        return new PlaybackFingerprint(current.stationId(), current.trackId(),
                current.positionMillis() + elapsedMillis, current.durationMillis());
    }

    @Override
    public void close() {
        forgetPublished();
        worker.shutdownNow();
    }

    /** Runs on the worker until no newer request waits; results go back to the client thread. */
    private void prepareLatest() {
        Preparation request;
        while ((request = preparations.takeOrStop()) != null) {
            prepare(request);
        }
    }

    private void prepare(Preparation request) {
        try {
            SharedTrackDescriptor descriptor = preparer.prepare(request.track());
            client.execute(() -> finishPreparation(request, descriptor));
        } catch (InterruptedIOException interrupted) {
            // A newer request or a stop replaced this one; nothing to report.
        } catch (Exception failure) {
            client.execute(() -> failPreparation(request, failure));
        }
    }

    private void finishPreparation(Preparation request, SharedTrackDescriptor descriptor) {
        if (!stillCurrent(request)) return;
        // Remembered first, so the upload the server is about to request finds the file.
        sharedTracks.remember(descriptor, request.track().path());
        // The track kept playing while it was prepared.
        long elapsedMillis = (System.nanoTime() - request.requestedNanos()) / 1_000_000L;
        sendPlaying(request.stationId(), descriptor.sha256(), request.positionMillis() + elapsedMillis,
                descriptor.durationMillis(), request.volume(), descriptor);
    }

    /**
     * A track that cannot be shared is not heard by others; the stop keeps them from hearing the
     * previous one instead.
     */
    private void failPreparation(Preparation request, Exception failure) {
        if (!stillCurrent(request)) return;
        logger.warn("Could not prepare Custom track {} for nearby players: {}",
                request.track().path().getFileName(), failure.getMessage());
        sendStopped();
    }

    private boolean stillCurrent(Preparation request) {
        return request.generation() == generation && request.emitter().equals(emitter);
    }

    private void sendPlaying(String stationId, String trackId, long positionMillis, long durationMillis,
            float volume, SharedTrackDescriptor descriptor) {
        published = new Published(stationId, trackId, positionMillis, durationMillis, gameTime());
        send(true, stationId, trackId, positionMillis, durationMillis, volume, descriptor);
    }

    private void sendStopped() {
        send(false, "", "", 0L, 0L, 0.0F, null);
    }

    private void send(boolean playing, String stationId, String trackId, long positionMillis, long durationMillis,
            float volume, SharedTrackDescriptor descriptor) {
        if (!ClientPlayNetworking.canSend(RadioEmitterControlPayload.TYPE)) return;
        boolean placed = emitter.kind() == RadioEmitterKind.PLACED_SPEAKER;
        ClientPlayNetworking.send(new RadioEmitterControlPayload(
                emitter.kind(),
                placed ? -1 : emitter.entityId(),
                placed ? emitter.packedBlockPosition() : 0L,
                ++clientSequence,
                playing,
                stationId,
                trackId,
                positionMillis,
                durationMillis,
                volume,
                descriptor));
    }

    /** Also drops a preparation in flight, since what it would publish is no longer wanted. */
    private void forgetPublished() {
        generation++;
        published = null;
        preparations.clear();
    }

    private long gameTime() {
        return client.level == null ? 0L : client.level.getGameTime();
    }

    private record Preparation(long generation, RadioEmitterAnchor emitter, String stationId, CustomTrack track,
            long positionMillis, float volume, long requestedNanos) {
    }

    private record Published(String stationId, String trackId, long positionMillis, long durationMillis,
            long gameTick) {
    }
}
