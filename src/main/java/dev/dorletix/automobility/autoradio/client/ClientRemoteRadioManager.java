/*
 * Keeps the latest playback state of each remote radio emitter (automobiles, held speakers and
 * placed speakers) and plays the nearest audible ones on the local client. States arrive through
 * accept, which stores them in the state table, clears that emitter's cached media and output, and
 * starts resolving its audio. Each tick expires silent emitters, maps every playing state to a
 * world position, and drops emitters that are out of range or controlled locally. It then keeps at
 * most four, nearest first, skipping any whose playback is in phase with the local radio or with
 * one already chosen, and drives one RadioAudioOutput per kept emitter. Every per-emitter map is
 * keyed by the anchor's stable UUID and tagged with a state revision, so results for an older
 * revision are ignored or replaced.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.audio.AutoradioAudioStreams;
import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.audio.SpatialOcclusion;
import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.emitter.PlaybackFingerprint;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterStateTable;
import dev.dorletix.automobility.autoradio.emitter.SpeakerIdentity;
import dev.dorletix.automobility.autoradio.runtime.RadioController;
import dev.dorletix.automobility.autoradio.runtime.RadioStation;
import dev.dorletix.automobility.autoradio.runtime.RadioTrack;
import dev.dorletix.automobility.autoradio.runtime.RuntimeRadioLibrary;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAudioPosition;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientRemoteRadioManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("automobility_autoradio/remote");
    /**
     * Cap on simultaneous remote outputs; because candidates are sorted by distance first, the
     * nearest ones win.
     */
    private static final int MAX_AUDIBLE_EMITTERS = 4;
    private static final float OUTSIDE_ATTENUATION_DISTANCE = 32.0F;
    private static final float OUTSIDE_GAIN = 0.42F;
    private static final float CABIN_GAIN = 0.82F;
    /**
     * Two playbacks whose phases differ by no more than this many milliseconds count as the same
     * audio, so only one of them is played.
     */
    private static final long SYNCHRONIZED_PHASE_TOLERANCE_MILLIS = 500L;
    /**
     * Eight seconds: an emitter with no accept call for longer than this is forgotten on the next
     * tick.
     */
    private static final long EMITTER_STALE_AFTER_NANOS = 8_000_000_000L;
    /**
     * Five seconds to wait after the downloader reports a track unavailable before the same
     * revision is requested again.
     */
    private static final long RESOLUTION_RETRY_DELAY_NANOS = 5_000_000_000L;

    private final Minecraft client;
    private final RuntimeRadioLibrary library;
    private final RadioController localController;
    private final ClientRadioPlaybackPublisher localPublisher;
    private final ClientSharedTrackDownloader downloader;
    private final RadioEmitterStateTable states = new RadioEmitterStateTable();
    /**
     * Stream source for each emitter, tagged with the revision it was resolved for so a stale
     * source is never played.
     */
    private final Map<UUID, ResolvedMedia> resolved = new HashMap<>();
    /**
     * Outstanding or failed resolution per emitter, used by ensureResolved to avoid re-requesting
     * the same revision.
     */
    private final Map<UUID, ResolutionAttempt> requestedResolutions = new HashMap<>();
    private final Map<UUID, ActiveOutput> outputs = new HashMap<>();
    /**
     * Revision per emitter whose playback failed or started too late, so tickCandidate will not
     * retry until a new revision arrives.
     */
    private final Map<UUID, Long> deadRevisions = new HashMap<>();
    /**
     * nanoTime of the last accept for each emitter, refreshed even when the state table rejects
     * the state as not new.
     */
    private final Map<UUID, Long> lastSeenNanos = new HashMap<>();

    public ClientRemoteRadioManager(
            Minecraft client,
            RuntimeRadioLibrary library,
            RadioController localController,
            ClientRadioPlaybackPublisher localPublisher,
            ClientSharedTrackDownloader downloader
    ) {
        this.client = Objects.requireNonNull(client, "client");
        this.library = Objects.requireNonNull(library, "library");
        this.localController = Objects.requireNonNull(localController, "localController");
        this.localPublisher = Objects.requireNonNull(localPublisher, "localPublisher");
        this.downloader = Objects.requireNonNull(downloader, "downloader");
    }

    public void accept(RadioEmitterPlaybackState state) {
        UUID emitterId = state.anchor().stableId();
        RadioEmitterPlaybackState current = states.get(emitterId);
        // Older revisions are dropped without refreshing liveness; an equal or newer revision
        // keeps the emitter alive.
        if (current != null && state.revision() < current.revision()) return;
        lastSeenNanos.put(emitterId, System.nanoTime());
        // Only a state the table takes in invalidates caches, so repeated identical states do not
        // restart playback.
        if (!states.accept(state)) return;
        resolved.remove(emitterId);
        requestedResolutions.remove(emitterId);
        deadRevisions.remove(emitterId);
        closeOutput(emitterId);
        // Resolution starts here so media may already be available when tick selects this emitter.
        if (state.playing()) ensureResolved(state);
    }

    public void tick() {
        // Without a world or player, outputs are closed but states are kept, so playback resumes
        // once a level is present.
        if (client.level == null || client.player == null) {
            closeOutputs();
            return;
        }
        expireStaleEmitters(System.nanoTime());
        List<Candidate> candidates = new ArrayList<>();
        for (RadioEmitterPlaybackState state : states.snapshot()) {
            if (!state.playing()) continue;
            Candidate candidate = resolveCandidate(state);
            if (candidate == null) {
                // The anchor no longer matches anything in the world, so every trace of the
                // emitter is removed.
                forgetEmitter(state.anchor().stableId());
                continue;
            }
            // Compares squared values; the cast to double keeps the product from overflowing int.
            // With radius 48 the limit is 2304, so a listener about 50 blocks away (2500) is
            // skipped.
            if (candidate.distanceSquared() > state.audibleRadiusBlocks() * (double) state.audibleRadiusBlocks()) {
                continue;
            }
            // The local controller already plays this emitter, so a remote copy would duplicate
            // it.
            if (candidate.ownLocal()) continue;
            candidates.add(candidate);
        }
        candidates.sort(Comparator.comparingDouble(Candidate::distanceSquared));

        long gameTick = client.level.getGameTime();
        PlaybackFingerprint localPlayback = this.localPublisher.playbackAt(gameTick);
        List<Candidate> selectedCandidates = new ArrayList<>();
        List<PlaybackFingerprint> selectedPlayback = new ArrayList<>();
        for (Candidate candidate : candidates) {
            PlaybackFingerprint playback = PlaybackFingerprint.from(candidate.state(), gameTick);
            // localPlayback may be null, in which case isSynchronizedWith returns false and
            // nothing is skipped here.
            if (isSynchronizedWith(playback, localPlayback)) {
                continue;
            }
            // Since the list is sorted, the nearest of a group of in-phase emitters is the one
            // kept.
            if (selectedPlayback.stream().anyMatch(existing -> isSynchronizedWith(playback, existing))) {
                continue;
            }
            selectedCandidates.add(candidate);
            selectedPlayback.add(playback);
            if (selectedCandidates.size() >= MAX_AUDIBLE_EMITTERS) {
                break;
            }
        }

        Set<UUID> selected = new HashSet<>();
        for (Candidate candidate : selectedCandidates) {
            selected.add(candidate.state().anchor().stableId());
            // Called every tick so a failed download is retried once its delay has passed.
            ensureResolved(candidate.state());
            if (resolved.containsKey(candidate.state().anchor().stableId())) {
                tickCandidate(candidate);
            }
        }
        // Iterates a copy because closeOutput removes entries from the map.
        for (UUID emitterId : new ArrayList<>(outputs.keySet())) {
            if (!selected.contains(emitterId)) closeOutput(emitterId);
        }
    }

    public void reset() {
        states.clear();
        resolved.clear();
        requestedResolutions.clear();
        deadRevisions.clear();
        lastSeenNanos.clear();
        closeOutputs();
    }

    /**
     * Revoking consent cancels pending downloads; emitters with a shared custom track lose their
     * media and output either way, and only when consent is granted are playing ones requested
     * again here.
     */
    public void customConsentChanged(boolean allowed) {
        if (!allowed) downloader.cancelPending();
        for (RadioEmitterPlaybackState state : states.snapshot()) {
            if (state.sharedCustomTrack() == null) continue;
            UUID emitterId = state.anchor().stableId();
            resolved.remove(emitterId);
            requestedResolutions.remove(emitterId);
            deadRevisions.remove(emitterId);
            closeOutput(emitterId);
            if (allowed && state.playing()) ensureResolved(state);
        }
    }

    /**
     * The table is keyed by stable id alone, so the full anchor is compared to reject a state
     * recorded under a different anchor with the same id.
     */
    public boolean isPlaying(RadioEmitterAnchor anchor) {
        Objects.requireNonNull(anchor, "anchor");
        RadioEmitterPlaybackState state = this.states.get(anchor.stableId());
        return state != null
                && state.playing()
                && state.anchor().equals(anchor);
    }

    public RadioEmitterPlaybackState playbackState(RadioEmitterAnchor anchor) {
        Objects.requireNonNull(anchor, "anchor");
        RadioEmitterPlaybackState state = this.states.get(anchor.stableId());
        return state == null || !state.anchor().equals(anchor) ? null : state;
    }

    /**
     * Zero when no output is active for this emitter.
     */
    public float signalLevel(RadioEmitterAnchor anchor) {
        Objects.requireNonNull(anchor, "anchor");
        ActiveOutput output = this.outputs.get(anchor.stableId());
        return output == null ? 0.0F : output.output().signalLevel();
    }

    private static boolean isSynchronizedWith(PlaybackFingerprint playback, PlaybackFingerprint other) {
        return other != null && playback.synchronizedWith(other, SYNCHRONIZED_PHASE_TOLERANCE_MILLIS);
    }

    private void expireStaleEmitters(long nowNanos) {
        for (RadioEmitterPlaybackState state : states.snapshot()) {
            // Emitters with no recorded time default to 0; the difference of two nanoTime values
            // is used because only elapsed time is meaningful.
            long lastSeen = lastSeenNanos.getOrDefault(state.anchor().stableId(), 0L);
            if (nowNanos - lastSeen > EMITTER_STALE_AFTER_NANOS) {
                forgetEmitter(state.anchor().stableId());
            }
        }
    }

    /**
     * Unlike accept, this also drops the state itself and its last-seen time.
     */
    private void forgetEmitter(UUID emitterId) {
        states.remove(emitterId);
        resolved.remove(emitterId);
        requestedResolutions.remove(emitterId);
        deadRevisions.remove(emitterId);
        lastSeenNanos.remove(emitterId);
        closeOutput(emitterId);
    }

    /**
     * Only bundled stations resolve here. If the station or track is missing, nothing is stored
     * and the pending attempt remains, so ensureResolved does not request this revision again.
     */
    private void resolveBundled(RadioEmitterPlaybackState state) {
        RadioStation station = library.snapshot().station(state.stationId());
        if (station == null || station.source() != RadioStation.Source.BUNDLED) return;
        RadioTrack track = station.tracks().stream().filter(candidate -> candidate.id().equals(state.trackId())).findFirst().orElse(null);
        if (track == null) return;
        resolved.put(state.anchor().stableId(), new ResolvedMedia(state.revision(), track.streamSupplier()));
    }

    /**
     * Returns early when media for the current revision exists, or when an attempt for it is
     * pending or still inside its retry delay.
     */
    private void ensureResolved(RadioEmitterPlaybackState state) {
        UUID emitterId = state.anchor().stableId();
        ResolvedMedia available = resolved.get(emitterId);
        if (available != null && available.revision() == state.revision()) return;
        ResolutionAttempt attempt = requestedResolutions.get(emitterId);
        long now = System.nanoTime();
        if (attempt != null && attempt.revision() == state.revision()
                && (attempt.pending() || now < attempt.retryAfterNanos())) return;
        // Marked pending before calling the downloader, so a callback that runs before resolve
        // returns is not overwritten by this put.
        requestedResolutions.put(emitterId, ResolutionAttempt.pending(state.revision()));
        if (state.sharedCustomTrack() != null) {
            // The callbacks capture the requested state; each one rechecks it against the current
            // state before acting.
            downloader.resolve(state.sharedCustomTrack(), path -> resolveCustom(state, path), () -> resolutionUnavailable(state));
        } else {
            resolveBundled(state);
        }
    }

    /**
     * Discards the result if the emitter was forgotten or moved to another revision. The supplier
     * opens the downloaded file in the descriptor's format each time it is called.
     */
    private void resolveCustom(RadioEmitterPlaybackState requestedState, Path path) {
        RadioEmitterPlaybackState current = states.get(requestedState.anchor().stableId());
        if (current == null || current.revision() != requestedState.revision() || current.sharedCustomTrack() == null) return;
        requestedResolutions.remove(current.anchor().stableId());
        SharedTrackDescriptor descriptor = current.sharedCustomTrack();
        resolved.put(current.anchor().stableId(), new ResolvedMedia(
                current.revision(),
                () -> AutoradioAudioStreams.open(path, descriptor.format())
        ));
    }

    private void resolutionUnavailable(RadioEmitterPlaybackState requestedState) {
        UUID emitterId = requestedState.anchor().stableId();
        RadioEmitterPlaybackState current = states.get(emitterId);
        if (current == null || current.revision() != requestedState.revision()) return;
        // Example: a failure at time t makes ensureResolved ignore this revision until t plus five
        // seconds, then request it again.
        requestedResolutions.put(emitterId, ResolutionAttempt.retryAfter(
                current.revision(),
                System.nanoTime() + RESOLUTION_RETRY_DELAY_NANOS
        ));
    }

    private void tickCandidate(Candidate candidate) {
        RadioEmitterPlaybackState state = candidate.state();
        UUID emitterId = state.anchor().stableId();
        // Objects.equals handles a missing entry and compares the boxed Long with the revision.
        if (Objects.equals(deadRevisions.get(emitterId), state.revision())) return;

        ResolvedMedia media = resolved.get(emitterId);
        if (media == null || media.revision() != state.revision()) return;

        boolean inCabin = candidate.inCabin();
        ActiveOutput active = outputs.get(emitterId);
        // A new output is built when none exists or the existing one belongs to an older revision.
        if (active == null || active.revision() != state.revision()) {
            closeOutput(emitterId);
            // Offset into the track for the current game time, so a listener joins mid-song rather
            // than from the start.
            long position = state.timeline().positionAt(client.level.getGameTime());
            // A revision already more than 600,000 ms into its timeline is marked dead and never
            // started.
            if (position > 600_000L) {
                deadRevisions.put(emitterId, state.revision());
                return;
            }
            RadioAudioOutput output = new RadioAudioOutput(client);
            if (inCabin) {
                output.setCabinPlayback();
            } else {
                // Attenuation distance is the smaller of 32 blocks and the emitter's radius:
                // radius 64 gives 32, radius 16 gives 16.
                output.setSpatialPlayback(candidate.position(), Math.min(OUTSIDE_ATTENUATION_DISTANCE, state.audibleRadiusBlocks()));
            }
            output.play(media.supplier(), 0.0F, position);
            active = new ActiveOutput(state.revision(), output);
            outputs.put(emitterId, active);
            LOGGER.info(
                    "Started {} shared radio {} at {} ms",
                    inCabin ? "cabin" : "spatial",
                    emitterId.toString().substring(0, 8),
                    position
            );
        }

        // Reapplied every tick because the player can enter or leave the vehicle and the emitter
        // can move.
        if (inCabin) {
            active.output().setCabinPlayback();
        } else {
            active.output().setSpatialPlayback(candidate.position(), Math.min(OUTSIDE_ATTENUATION_DISTANCE, state.audibleRadiusBlocks()));
        }
        long gameTick = client.level.getGameTime();
        float occlusion;
        // In the cabin occlusion is opened each tick; outside, a world sample is taken only when
        // the occlusion state asks for one, and tick smooths the result.
        if (inCabin) {
            active.occlusion().open();
            occlusion = active.occlusion().tick();
        } else {
            if (active.occlusion().shouldSample(gameTick)) {
                active.occlusion().acceptSample(gameTick, SpatialOcclusion.sample(client, candidate.position()));
            }
            occlusion = active.occlusion().tick();
        }
        float occlusionGain = SpatialOcclusion.gain(occlusion);
        float category = client.options.getFinalSoundSourceVolume(SoundSource.MUSIC);
        // Gain is music volume times emitter volume times 0.82 in the cabin or 0.42 outside times
        // occlusion gain; for example 1.0 × 0.5 × 0.42 × 1.0 gives 0.21.
        active.output().tick(category * state.volume() * (inCabin ? CABIN_GAIN : OUTSIDE_GAIN) * occlusionGain, client.isPaused());
        // A failed output marks its revision dead; an ended one is only closed, so its revision
        // stays eligible.
        if (active.output().state() == RadioAudioOutput.State.FAILED) {
            deadRevisions.put(emitterId, state.revision());
            closeOutput(emitterId);
        } else if (active.output().state() == RadioAudioOutput.State.ENDED) {
            closeOutput(emitterId);
        }
    }

    /**
     * Returns null when the anchor does not match what is in the world, which makes tick forget
     * the emitter.
     */
    private Candidate resolveCandidate(RadioEmitterPlaybackState state) {
        return switch (state.anchor().kind()) {
            case AUTOMOBILE -> {
                Entity entity = client.level.getEntity(state.anchor().entityId());
                // The entity must be an automobile whose UUID equals the anchor's stable id.
                if (!(entity instanceof AutomobileEntity) || !entity.getUUID().equals(state.anchor().stableId())) yield null;
                Vec3 position = entity.position().add(0.0, 0.8, 0.0);
                // In cabin only when the local player is riding this automobile.
                yield new Candidate(state, position, client.player.getVehicle() == entity, localController.controlsEmitter(state.anchor()), client.player.distanceToSqr(position));
            }
            case HELD_SPEAKER -> {
                Entity entity = client.level.getEntity(state.anchor().entityId());
                // A held speaker counts only while its owner is a player whose UUID matches and
                // who is still holding it; it never plays as cabin audio.
                if (!(entity instanceof Player owner)
                        || !entity.getUUID().equals(state.anchor().stableId())
                        || !AutoradioContent.isSpeakerHeld(owner)) {
                    yield null;
                }
                Vec3 position = owner.position().add(0.0, 1.0, 0.0);
                yield new Candidate(state, position, false, localController.controlsEmitter(state.anchor()), client.player.distanceToSqr(position));
            }
            case PLACED_SPEAKER -> {
                BlockPos position = BlockPos.of(state.anchor().packedBlockPosition());
                String dimension = client.level.dimension().identifier().toString();
                BlockState blockState = client.level.getBlockState(position);
                // The block must still be a speaker and its identity, derived from dimension and
                // position, must equal the stable id.
                if (!AutoradioContent.isBluetoothSpeaker(blockState)
                        || !SpeakerIdentity.placed(dimension, position).equals(state.anchor().stableId())) {
                    yield null;
                }
                Vec3 center = SpeakerAudioPosition.at(client.level, position);
                yield new Candidate(state, center, false, localController.controlsEmitter(state.anchor()), client.player.distanceToSqr(center));
            }
        };
    }

    private void closeOutput(UUID emitterId) {
        ActiveOutput output = outputs.remove(emitterId);
        if (output != null) output.output().close();
    }

    private void closeOutputs() {
        for (ActiveOutput output : outputs.values()) output.output().close();
        outputs.clear();
    }

    @Override
    public void close() {
        // Closing is the same as reset: all state is cleared and every output is closed.
        reset();
    }

    private record Candidate(RadioEmitterPlaybackState state, Vec3 position, boolean inCabin, boolean ownLocal, double distanceSquared) {}
    private record ResolvedMedia(long revision, RadioAudioOutput.StreamSupplier supplier) {}
    /**
     * A pending attempt uses Long.MAX_VALUE as retry time, so only a callback or a new revision
     * ends its wait.
     */
    private record ResolutionAttempt(long revision, boolean pending, long retryAfterNanos) {
        static ResolutionAttempt pending(long revision) {
            return new ResolutionAttempt(revision, true, Long.MAX_VALUE);
        }

        static ResolutionAttempt retryAfter(long revision, long retryAfterNanos) {
            return new ResolutionAttempt(revision, false, retryAfterNanos);
        }
    }
    /**
     * Each output carries its own occlusion state, created fresh with the output and discarded
     * when it closes.
     */
    private record ActiveOutput(long revision, RadioAudioOutput output, SpatialOcclusion occlusion) {
        private ActiveOutput(long revision, RadioAudioOutput output) {
            this(revision, output, new SpatialOcclusion());
        }
    }
}
