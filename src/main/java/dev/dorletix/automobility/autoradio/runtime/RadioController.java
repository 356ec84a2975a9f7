package dev.dorletix.automobility.autoradio.runtime;

import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.audio.SpatialOcclusion;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAudioPosition;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Keeps station selection independent from host-emitter playback state. */
public final class RadioController {
    /** Station preferred as default and as the start of the station cycle. */
    private static final String PREFERRED_STARTUP_STATION_ID = "autobahn3000";

    /** Preferred first track when the preferred startup station is turned on. */
    private static final String PREFERRED_STARTUP_TRACK_ID = "autobahn_i_wanna_ride";

    private static final float DEFAULT_RADIO_VOLUME = 0.82f;
    /**
     * At 0.08 per tick, a fade from silence to full gain takes 13 ticks: 12 full steps reach 0.96
     * and the last adds 0.04.
     */
    private static final float HOST_FADE_PER_TICK = 0.08f;
    /**
     * Cards stay visible for five seconds.
     */
    private static final long CARD_DURATION_NANOS = 5_000_000_000L;

    /** Logo shown on the power-off card. */
    private static final Identifier OFF_TEXTURE = Identifier.fromNamespaceAndPath(
            "automobility_autoradio", "textures/station/off.png"
    );

    private final RuntimeRadioLibrary library;
    private final RadioAudioOutput output;
    private final RadioPlaybackPublisher publisher;
    private final TrackSequencer sequencer = new TrackSequencer(new Random());
    private final SpatialOcclusion spatialOcclusion = new SpatialOcclusion();
    /**
     * Null means the radio is off; a station can be selected while currentTrack is null after
     * prepareSharedStation.
     */
    private String selectedStationId;
    private RadioStation currentStation;
    private RadioTrack currentTrack;
    private String previousTrackId;
    private long trackElapsedNanos;
    /**
     * Zero marks that no tick has been seen yet, so the first tick adds no elapsed time.
     */
    private long previousTickNanos;
    private long cardVisibleFromNanos;
    private long cardVisibleUntilNanos;
    /**
     * Starts at zero, so playback fades in over the first ticks with an emitter.
     */
    private float hostGain;
    private int consecutiveFailures;
    private boolean offCardVisible;
    private RadioEmitterAnchor boundEmitter;
    /** The last emitter seen, kept for the fade-out after it is lost. */
    private RadioEmitterAnchor lastEmitter;
    private String boundDimensionId;
    private float boundVolume = DEFAULT_RADIO_VOLUME;
    private float boundRadius = 32.0f;

    public RadioController(RuntimeRadioLibrary library, RadioAudioOutput output) {
        this(library, output, RadioPlaybackPublisher.localOnly());
    }

    public RadioController(RuntimeRadioLibrary library, RadioAudioOutput output,
                           RadioPlaybackPublisher publisher) {
        this.library = Objects.requireNonNull(library, "library");
        this.output = Objects.requireNonNull(output, "output");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
    }

    /**
     * Selects a station and starts a track; reselecting the playing station only shows its card again.
     * A null station turns the radio off.
     *
     * @return <code>false</code> when the station is unavailable
     */
    public boolean select(String stationId) {
        // Explicit off is valid even without playable stations.
        if (stationId == null) {
            turnOff(true);
            return true;
        }

        RadioStation station = library.snapshot().station(stationId);
        if (station == null || !station.playable()) {
            return false;
        }
        // Requires a current track, so a station prepared by prepareSharedStation still starts a
        // track here.
        if (stationId.equals(selectedStationId) && currentTrack != null) {
            // Confirming the active station re-shows its card without skipping the track.
            showCard();
            offCardVisible = false;
            return true;
        }

        // Computed before selectedStationId is overwritten; the preferred track applies only when
        // coming from off, not when switching stations.
        boolean turningOn = selectedStationId == null;
        selectedStationId = stationId;
        currentStation = station;
        // Cleared so no track id from the previous station is passed to the sequencer.
        previousTrackId = null;
        consecutiveFailures = 0;
        offCardVisible = false;
        RadioStation startupStation = defaultStation();
        if (turningOn && startupStation != null && station.id().equals(startupStation.id())) {
            // Turning on the default station starts with its preferred track.
            playBeginning(station, PREFERRED_STARTUP_TRACK_ID);
        } else {
            playNext();
        }
        return true;
    }

    /**
     * Advances to the next playable station, turning the radio off after the last one.
     */
    public void cycle() {
        List<RadioStation> stations = library.snapshot().playableStations();
        if (stations.isEmpty()) {
            turnOff(true);
            return;
        }

        String nextStationId = nextCycleStationId(stations, selectedStationId, PREFERRED_STARTUP_STATION_ID);
        if (nextStationId == null) {
            turnOff(true);
            return;
        }
        select(nextStationId);
    }

    /**
     * Station rotation used by the cycle command.
     *
     * <p>The cycle starts at the preferred station and walks forward in list order, wrapping around.
     * The station just before the preferred one is followed by off (<code>null</code>). An unknown
     * selection also yields <code>null</code>.
     */
    static String nextCycleStationId(List<RadioStation> stations, String selectedStationId,
                                     String preferredStartupStationId) {
        if (stations.isEmpty()) {
            return null;
        }

        // If the preferred station is not playable, the cycle starts at index 0.
        int defaultIndex = 0;
        for (int index = 0; index < stations.size(); index++) {
            if (stations.get(index).id().equals(preferredStartupStationId)) {
                defaultIndex = index;
                break;
            }
        }
        // Power-on always starts at the default station.
        if (selectedStationId == null) {
            return stations.get(defaultIndex).id();
        }

        int currentIndex = -1;
        for (int index = 0; index < stations.size(); index++) {
            if (stations.get(index).id().equals(selectedStationId)) {
                currentIndex = index;
                break;
            }
        }
        // A selection that is no longer in the playable list turns the radio off.
        if (currentIndex < 0) {
            return null;
        }

        // Distance from the default station in cycle order.
        int position = Math.floorMod(currentIndex - defaultIndex, stations.size());
        if (position == stations.size() - 1) {
            // The last station in the cycle is followed by off.
            return null;
        }
        // With a single station, its position 0 is also the last, so the next cycle step turns
        // off.
        return stations.get((currentIndex + 1) % stations.size()).id();
    }

    /**
     * Advances to another track on the selected station; does nothing while the radio is off.
     */
    public void nextTrack() {
        if (selectedStationId != null) {
            playNext();
        }
    }

    /**
     * Silently selects a shared station when this controller is off, without starting a track or
     * showing a card.
     */
    public boolean prepareSharedStation(String stationId, String currentTrackId) {
        // An already selected station wins; the shared one is ignored but reported as success.
        if (selectedStationId != null) {
            return true;
        }
        RadioStation station = library.snapshot().station(stationId);
        if (station == null || !station.playable()) {
            return false;
        }
        selectedStationId = station.id();
        currentStation = station;
        currentTrack = null;
        // The shared track id is kept only if it exists on this station; it is passed to the
        // sequencer on the next play.
        previousTrackId = station.tracks().stream().anyMatch(track -> track.id().equals(currentTrackId))
                ? currentTrackId : null;
        trackElapsedNanos = 0L;
        consecutiveFailures = 0;
        offCardVisible = false;
        // A zero window keeps a card from showing for this silent selection.
        cardVisibleFromNanos = 0L;
        cardVisibleUntilNanos = 0L;
        return true;
    }

    /** Returns whether a station can start, regardless of whether this controller already selected it. */
    public boolean canPlayStation(String stationId) {
        RadioStation station = library.snapshot().station(stationId);
        return station != null && station.playable();
    }

    /** Advances timers and reconciles playback with the current emitter. */
    public void tick(Minecraft client, RadioEmitterAnchor emitter, float requestedVolume, float requestedRadius) {
        long now = System.nanoTime();
        // Elapsed time is capped at 250 ms so a long stall does not jump the track position.
        long elapsed = previousTickNanos == 0L ? 0L : Math.min(250_000_000L, now - previousTickNanos);
        previousTickNanos = now;
        // Track time does not advance while the game is paused.
        boolean paused = client.isPaused();
        // Track time only advances while output reports PLAYING.
        if (!paused && output.state() == RadioAudioOutput.State.PLAYING) {
            trackElapsedNanos += elapsed;
        }
        // A previously bound emitter keeps being used for the fade-out after it is lost.
        RadioEmitterAnchor fadingEmitter = emitter == null ? lastEmitter : emitter;
        if (emitter != null) {
            String dimensionId = client.level == null ? null : client.level.dimension().identifier().toString();
            boolean dimensionChanged = !Objects.equals(dimensionId, boundDimensionId);
            boolean emitterChanged = !emitter.equals(boundEmitter);

            float volume = Math.clamp(requestedVolume, 0.0f, 1.0f);
            float radius = Math.clamp(requestedRadius,
                    SpeakerSettings.MIN_RADIUS_BLOCKS, SpeakerSettings.MAX_RADIUS_BLOCKS);
            // The 0.001 threshold keeps float noise from republishing every tick.
            boolean mixChanged = Math.abs(volume - boundVolume) > 0.001f
                    || Math.abs(radius - boundRadius) > 0.001f;
            // Stored before publishing so the published volume is the new one.
            boundVolume = volume;
            boundRadius = radius;
            publisher.bindEmitter(emitter);
            boundEmitter = emitter;
            lastEmitter = emitter;
            boundDimensionId = dimensionId;

            // Republish the current position when the emitter, dimension or mix changed.
            if ((emitterChanged || dimensionChanged || mixChanged) && currentStation != null && currentTrack != null) {
                // Position is published in milliseconds.
                publisher.publishPlaying(currentStation, currentTrack, trackElapsedNanos / 1_000_000L, boundVolume);
            }
        } else if (boundEmitter != null) {
            publisher.unbindEmitter();
            boundEmitter = null;
            boundDimensionId = null;
        }

        // Uses the fading emitter so a lost placed speaker keeps its position and occlusion while
        // fading out.
        boolean placedSpeakerActive = fadingEmitter != null
                && fadingEmitter.kind() == RadioEmitterKind.PLACED_SPEAKER;
        float materialOcclusion = 0.0f;
        if (placedSpeakerActive && client.level != null) {
            // Audio position, range and occlusion come from the speaker position resolved for the emitter block.
            Vec3 source = SpeakerAudioPosition.at(
                    client.level,
                    BlockPos.of(fadingEmitter.packedBlockPosition())
            );
            output.setSpatialPlayback(source, boundRadius);
            long gameTick = client.level.getGameTime();
            if (spatialOcclusion.shouldSample(gameTick)) {
                spatialOcclusion.acceptSample(gameTick, SpatialOcclusion.sample(client, source));
            }
            materialOcclusion = spatialOcclusion.tick();
        } else {
            // Cabin playback is not spatial; reset occlusion so it does not carry over.
            output.setCabinPlayback();
            spatialOcclusion.open();
            spatialOcclusion.tick();
        }

        // Fade the host gain towards full while an emitter is present and towards silence otherwise.
        float target = emitter == null ? 0.0f : 1.0f;
        // Each tick moves the gain by at most 0.08 in either direction.
        hostGain += Math.clamp(target - hostGain, -HOST_FADE_PER_TICK, HOST_FADE_PER_TICK);
        // Final volume combines the Minecraft music slider, the bound volume, the host fade and the speaker mix.
        float minecraftMusic = client.options.getFinalSoundSourceVolume(SoundSource.MUSIC);
        // Placed speakers play quieter than the cabin radio and are attenuated by occlusion.
        float blockOcclusion = placedSpeakerActive ? SpatialOcclusion.gain(materialOcclusion) : 1.0f;
        float sourceMix = placedSpeakerActive ? 0.72f * blockOcclusion : 1.0f;
        // Example: music at 1.0, bound volume 0.82, full host gain and an unoccluded placed
        // speaker give 0.82 × 0.72, about 0.59.
        output.tick(minecraftMusic * boundVolume * hostGain * sourceMix, paused);

        if (output.state() == RadioAudioOutput.State.ENDED) {
            // A natural end breaks the failure streak.
            consecutiveFailures = 0;
            playNext();
        } else if (output.state() == RadioAudioOutput.State.FAILED) {
            // Tell the player which custom track could not be played.
            if (client.player != null && currentTrack != null && currentTrack.customSource() != null) {
                client.player.sendOverlayMessage(Component.translatable(
                        "message.automobility_autoradio.custom_track_failed",
                        currentTrack.title()
                ));
            }
            // Skip failed tracks, but turn off once as many failures in a row as the station has tracks.
            consecutiveFailures++;
            // Example with 3 tracks: the first two failures in a row skip ahead and the third
            // turns off; a null station turns off at once.
            int totalTracks = currentStation == null ? 0 : currentStation.tracks().size();
            if (totalTracks > 0 && consecutiveFailures < totalTracks) {
                playNext();
            } else {
                turnOff(false);
            }
        }
    }

    public String selectedStationId() {
        return selectedStationId;
    }

    public NowPlayingView nowPlaying() {
        long now = System.nanoTime();
        // The off card takes precedence over any track state.
        if (offCardVisible) {
            // The power-off card carries empty names and is marked as radio off.
            return new NowPlayingView(
                    "off", "", OFF_TEXTURE, 0xFF858D92, "", "",
                    0.0, false, true, cardVisibleFromNanos, cardVisibleUntilNanos
            );
        }
        if (currentStation == null || currentTrack == null) {
            return null;
        }
        double durationSeconds = currentTrack.durationSeconds();
        // This can exceed 1 when playback runs past the stated duration; NowPlayingView clamps it.
        double progress = currentTrack.hasKnownDuration()
                ? trackElapsedNanos / (durationSeconds * 1_000_000_000.0)
                : 0.0;
        return new NowPlayingView(
                currentStation.id(), currentStation.displayName(), currentStation.logoTexture(),
                currentStation.accentArgb(), currentTrack.title(), currentTrack.artist(), progress,
                currentTrack.hasKnownDuration(), false, cardVisibleFromNanos, cardVisibleUntilNanos
        );
    }

    public RuntimeRadioLibrary library() {
        return library;
    }

    /**
     * Returns the preferred station when it is playable, otherwise the first playable station.
     */
    public RadioStation defaultStation() {
        List<RadioStation> stations = library.snapshot().playableStations();
        if (stations.isEmpty()) {
            return null;
        }
        for (RadioStation station : stations) {
            if (PREFERRED_STARTUP_STATION_ID.equals(station.id())) {
                return station;
            }
        }
        return stations.getFirst();
    }

    public boolean controlsEmitter(RadioEmitterAnchor emitter) {
        // False while no track plays, even if the emitter matches.
        return currentTrack != null && Objects.equals(boundEmitter, emitter);
    }

    /** Stops playback and forgets the bound emitter and mix for a new session. */
    public void resetSession() {
        // turnOff publishes the stop while the emitter is still bound; the unbind follows.
        turnOff(false);

        publisher.unbindEmitter();
        boundEmitter = null;
        lastEmitter = null;
        boundDimensionId = null;
        boundVolume = DEFAULT_RADIO_VOLUME;
        boundRadius = 32.0f;
        hostGain = 0.0f;
        // Cleared so the first tick after the reset adds no elapsed time.
        previousTickNanos = 0L;
    }

    private void playNext() {
        // The station is looked up again so library changes apply; a gone or empty station turns
        // off without a card.
        RadioStation station = library.snapshot().station(selectedStationId);
        if (station == null || !station.playable()) {
            turnOff(false);
            return;
        }
        currentStation = station;

        RadioTrack next = sequencer.next(station, previousTrackId);
        play(station, next);
    }

    /** Starts the preferred track when the sequencer offers it, otherwise its ordinary first choice. */
    private void playBeginning(RadioStation station, String preferredTrackId) {
        currentStation = station;
        RadioTrack next = sequencer.begin(station, preferredTrackId);
        play(station, next);
    }

    /** Starts a track, shows its card and publishes it. */
    private void play(RadioStation station, RadioTrack next) {
        // A null track from the sequencer turns the radio off without a card.
        if (next == null) {
            turnOff(false);
            return;
        }
        currentStation = station;
        // Remembered so the next sequencer call receives the track just started.
        previousTrackId = next.id();
        currentTrack = next;
        trackElapsedNanos = 0L;
        showCard();
        offCardVisible = false;

        output.play(next.streamSupplier(), 0.0f);
        publisher.publishPlaying(currentStation, currentTrack, 0L, boundVolume);
    }

    /**
     * Clears the selected station and track, stops output and optionally shows the power-off card.
     *
     * <p>A null <code>selectedStationId</code> represents the radio being off.
     */
    private void turnOff(boolean showFeedback) {
        selectedStationId = null;
        currentStation = null;
        currentTrack = null;
        previousTrackId = null;
        trackElapsedNanos = 0L;
        consecutiveFailures = 0;
        output.stop();
        publisher.publishStopped();
        offCardVisible = showFeedback;
        if (showFeedback) {
            showCard();
            return;
        }
        // Without feedback the card window is zeroed.
        cardVisibleFromNanos = 0L;
        cardVisibleUntilNanos = 0L;
    }

    /** Makes the now-playing card visible for the card duration starting now. */
    private void showCard() {
        cardVisibleFromNanos = System.nanoTime();
        cardVisibleUntilNanos = cardVisibleFromNanos + CARD_DURATION_NANOS;
    }
}
