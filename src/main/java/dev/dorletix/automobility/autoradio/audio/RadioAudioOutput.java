/*
 * Streams one radio track at a time into a Minecraft streaming sound channel. Decoding runs on one
 * daemon worker thread, and channel setup runs on the client thread. play bumps a generation
 * counter, cancels the previous decode, stops the old channel and submits decodeAndAttach. That
 * method opens and meters the stream, then hands off to acquireAndAttach to obtain an OpenAL
 * handle. Every asynchronous callback compares its captured token with the current generation, so
 * work left over from an older play or stop is dropped and its stream closed. tick pushes changed
 * volume, pause and spatial requests to the live channel and notices when the track has ended.
 */
package dev.dorletix.automobility.autoradio.audio;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import dev.dorletix.automobility.autoradio.AudibleRadiusPolicy;
import dev.dorletix.automobility.autoradio.mixin.SoundEngineAccessor;
import dev.dorletix.automobility.autoradio.mixin.SoundManagerAccessor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

public final class RadioAudioOutput implements AutoCloseable {
    private final Minecraft client;
    private final ExecutorService decoderWorker;
    /**
     * Guards decoderTask, which is swapped by play on the caller's thread and by
     * cancelDecoderTask.
     */
    private final Object decoderTaskLock = new Object();
    /**
     * Incremented by every play and stop; a callback whose captured token no longer matches
     * belongs to superseded work.
     */
    private final AtomicLong generation = new AtomicLong();
    private Future<?> decoderTask;
    private volatile ChannelAccess.ChannelHandle channel;
    private volatile State state = State.IDLE;
    private volatile String failureCode = "";
    /**
     * The requested* fields are written by public callers and read when a channel is configured;
     * they are volatile because decoder and channel callbacks may read them.
     */
    private volatile float requestedVolume = 1F;
    private volatile boolean requestedPaused;
    private volatile boolean requestedSpatial;
    private volatile Vec3 requestedPosition = Vec3.ZERO;
    private volatile float requestedAttenuationDistance = 24F;
    /**
     * The applied* fields hold the values last queued to the channel; -1 can never equal a clamped
     * volume or an accepted distance, so the next comparison in tick always resends.
     */
    private float appliedVolume = -1F;
    private boolean appliedPaused;
    private boolean appliedSpatial;
    private Vec3 appliedPosition = Vec3.ZERO;
    private float appliedAttenuationDistance = -1F;
    /**
     * Written from the meter callback on the decoding side and read by updateSignal;
     * decodedSignalAtNanos lets stale readings be ignored.
     */
    private volatile float decodedSignalLevel;
    private volatile long decodedSignalAtNanos;
    private float smoothedSignalLevel;

    public RadioAudioOutput(Minecraft client) {
        this.client = Objects.requireNonNull(client, "client");
        // A single thread means at most one decode runs at once; daemon status keeps it from
        // holding the JVM open.
        decoderWorker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Automobility Autoradio decoder");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void play(StreamSupplier supplier, float volume) {
        play(supplier, volume, 0L);
    }

    public void play(StreamSupplier supplier, float volume, long startPositionMillis) {
        Objects.requireNonNull(supplier, "supplier");
        // Seeking is limited to 0 to 600,000 ms, which is ten minutes.
        if (startPositionMillis < 0L || startPositionMillis > 600_000L) {
            throw new IllegalArgumentException("startPositionMillis outside policy");
        }
        // The generation is bumped before cancelling, so an old task that is already running sees
        // the mismatch at its next check even if the interrupt arrives late.
        long token = generation.incrementAndGet();
        cancelDecoderTask();
        stopChannel();
        // Spatial mode, position and attenuation are not reset, so the previous track's placement
        // carries over to the new one.
        requestedVolume = Math.clamp(volume, 0F, 1F);
        requestedPaused = false;
        appliedVolume = -1F;
        appliedPaused = false;
        failureCode = "";
        resetSignal();
        state = State.LOADING;
        // The future is stored under the lock only after submitting, so a concurrent
        // cancelDecoderTask sees either the new task or none.
        Future<?> submitted = decoderWorker.submit(() -> decodeAndAttach(token, supplier, startPositionMillis));
        synchronized (decoderTaskLock) {
            decoderTask = submitted;
        }
    }

    public void tick(float volume, boolean paused) {
        requestedVolume = Math.clamp(volume, 0F, 1F);
        requestedPaused = paused;
        // Runs before the null-channel return, so the meter decays to zero even while nothing is
        // attached.
        updateSignal(paused);
        ChannelAccess.ChannelHandle active = channel;
        if (active == null) {
            return;
        }
        // A stopped handle is released; only PLAYING or PAUSED become ENDED, so LOADING and FAILED
        // are kept.
        if (active.isStopped()) {
            channel = null;
            if (state == State.PLAYING || state == State.PAUSED) {
                state = State.ENDED;
            }
            return;
        }
        // Small tolerances absorb float noise, and position only matters in spatial mode, so most
        // ticks queue nothing.
        if (Math.abs(appliedVolume - requestedVolume) < 0.001F
                && appliedPaused == requestedPaused
                && appliedSpatial == requestedSpatial
                && Math.abs(appliedAttenuationDistance - requestedAttenuationDistance) < 0.01F
                && (!requestedSpatial || appliedPosition.distanceToSqr(requestedPosition) < 0.0001D)) {
            return;
        }
        // The volatile requests are snapshotted so the queued lambda and the applied* record use
        // identical values even if a caller changes them meanwhile.
        float targetVolume = requestedVolume;
        boolean targetPaused = requestedPaused;
        boolean targetSpatial = requestedSpatial;
        Vec3 targetPosition = requestedPosition;
        float targetAttenuation = requestedAttenuationDistance;
        active.execute(output -> applyPlaybackState(output, targetVolume, targetPaused, targetSpatial, targetPosition, targetAttenuation));
        appliedVolume = targetVolume;
        appliedPaused = targetPaused;
        appliedSpatial = targetSpatial;
        appliedPosition = targetPosition;
        appliedAttenuationDistance = targetAttenuation;
        // Only toggles between PLAYING and PAUSED; a channel still being set up keeps LOADING
        // until its attach callback runs.
        if (state == State.PLAYING || state == State.PAUSED) {
            state = targetPaused ? State.PAUSED : State.PLAYING;
        }
    }

    public void stop() {
        generation.incrementAndGet();
        cancelDecoderTask();
        stopChannel();
        state = State.IDLE;
        failureCode = "";
        resetSignal();
    }

    /**
     * Only the flag changes; the last position and distance stay stored for a later switch back to
     * spatial.
     */
    public void setCabinPlayback() {
        requestedSpatial = false;
    }

    public void setSpatialPlayback(Vec3 position, float attenuationDistance) {
        requestedPosition = Objects.requireNonNull(position, "position");
        if (!AudibleRadiusPolicy.accepts(attenuationDistance)) {
            throw new IllegalArgumentException("attenuation distance outside policy");
        }
        requestedAttenuationDistance = attenuationDistance;
        requestedSpatial = true;
    }

    public State state() {
        return state;
    }

    public String failureCode() {
        return failureCode;
    }

    /** Smoothed level of the decoded signal, updated per tick. Zero when stopped, paused or stale. */
    public float signalLevel() {
        return smoothedSignalLevel;
    }

    private void decodeAndAttach(long token, StreamSupplier supplier, long startPositionMillis) {
        AudioStream opened = null;
        try {
            opened = supplier.open();
            AudioStreamSkipper.skipTo(opened, startPositionMillis);
            // The wrapper reports levels through this callback; readings from a superseded
            // generation are discarded so they cannot light the meter for a new track.
            AudioStream stream = new MeteredAudioStream(opened, level -> {
                if (generation.get() != token) {
                    return;
                }
                decodedSignalLevel = level;
                decodedSignalAtNanos = System.nanoTime();
            });
            // The wrapper now owns the opened stream; clearing the reference keeps the catch block
            // from closing it separately.
            opened = null;
            // cancel(true) interrupts this thread, so both interruption and a newer generation
            // mean the result is unwanted.
            if (Thread.currentThread().isInterrupted() || generation.get() != token) {
                closeQuietly(stream);
                return;
            }
            // The handle is requested on the client thread; the token is checked again because
            // play or stop may have run while this was queued.
            client.execute(() -> {
                if (generation.get() != token) {
                    closeQuietly(stream);
                    return;
                }
                acquireAndAttach(token, stream);
            });
        } catch (IOException | RuntimeException exception) {
            if (opened != null) {
                closeQuietly(opened);
            }
            // Cancellation or supersession ends silently; only a failure of the current request is
            // reported, and that report happens on the client thread.
            if (exception instanceof InterruptedIOException || Thread.currentThread().isInterrupted() || generation.get() != token) {
                return;
            }
            client.execute(() -> {
                if (generation.get() == token) {
                    fail("decode_open_failed");
                }
            });
        }
    }

    private void acquireAndAttach(long token, AudioStream stream) {
        CompletableFuture<ChannelAccess.ChannelHandle> handleFuture;
        try {
            // Failures can arise in three places: creating the future, completing it, and
            // attaching on the channel's own executor; each path closes the stream.
            handleFuture = Objects.requireNonNull(channelAccess().createHandle(Library.Pool.STREAMING), "channel handle future");
        } catch (RuntimeException exception) {
            closeQuietly(stream);
            if (generation.get() == token) {
                fail("openal_channel_unavailable");
            }
            return;
        }
        // whenComplete may fire on any thread, so the outcome is processed on the client thread,
        // where channel and the applied fields are written.
        handleFuture.whenComplete((handle, exception) -> client.execute(() -> {
            if (exception != null || handle == null) {
                closeQuietly(stream);
                if (generation.get() == token) {
                    fail("openal_channel_unavailable");
                }
                return;
            }
            // Superseded while waiting: the fresh handle is stopped and the stream closed, so
            // neither is left unused.
            if (generation.get() != token) {
                handle.execute(Channel::stop);
                closeQuietly(stream);
                return;
            }
            // Published before the setup lambda runs, so tick and stopChannel can already reach
            // this handle.
            channel = handle;
            float targetVolume = requestedVolume;
            boolean targetPaused = requestedPaused;
            boolean targetSpatial = requestedSpatial;
            Vec3 targetPosition = requestedPosition;
            float targetAttenuation = requestedAttenuationDistance;
            handle.execute(output -> {
                // Checked again on the channel's executor because stop or play may have run after
                // the lambda was queued.
                if (generation.get() != token) {
                    output.stop();
                    closeQuietly(stream);
                    return;
                }
                try {
                    output.setLooping(false);
                    output.setPitch(1F);
                    applyPlaybackState(output, targetVolume, targetPaused, targetSpatial, targetPosition, targetAttenuation);
                    output.attachBufferStream(stream);
                    output.play();
                    // A paused request still starts playback, then pauses it immediately.
                    if (targetPaused) {
                        output.pause();
                    }
                    client.execute(() -> {
                        if (generation.get() == token && channel == handle) {
                            // Uses the live requestedPaused rather than the snapshot, so a pause
                            // that arrived during setup is reflected; a failure is reported only
                            // if this handle is still current.
                            state = requestedPaused ? State.PAUSED : State.PLAYING;
                        }
                    });
                } catch (RuntimeException attachFailure) {
                    output.stop();
                    closeQuietly(stream);
                    client.execute(() -> {
                        if (generation.get() == token && channel == handle) {
                            fail("openal_stream_attach_failed");
                        }
                    });
                }
            });
            // Recorded as soon as the setup is queued, so the next tick compares against these
            // values instead of resending them.
            appliedVolume = targetVolume;
            appliedPaused = targetPaused;
            appliedSpatial = targetSpatial;
            appliedPosition = targetPosition;
            appliedAttenuationDistance = targetAttenuation;
        }));
    }

    private ChannelAccess channelAccess() {
        // The sound manager and engine are reached through mixin accessors to get the
        // ChannelAccess that hands out streaming handles.
        SoundEngine soundEngine = ((SoundManagerAccessor) client.getSoundManager()).automobilityAutoradio$getSoundEngine();
        return ((SoundEngineAccessor) soundEngine).automobilityAutoradio$getChannelAccess();
    }

    private static void applyPlaybackState(
            Channel output,
            float volume,
            boolean paused,
            boolean spatial,
            Vec3 position,
            float attenuationDistance
    ) {
        // Cabin playback is listener-relative with no attenuation; spatial playback uses the world
        // position and linear attenuation over the given distance.
        output.setRelative(!spatial);
        if (spatial) {
            output.setSelfPosition(position);
            output.linearAttenuation(attenuationDistance);
        } else {
            output.disableAttenuation();
        }
        output.setVolume(volume);
        if (paused) {
            output.pause();
        } else {
            output.unpause();
        }
    }

    private void stopChannel() {
        // The field is cleared first so tick cannot use the old handle; a stop is queued only if
        // the handle has not already stopped.
        ChannelAccess.ChannelHandle previous = channel;
        channel = null;
        if (previous != null && !previous.isStopped()) {
            previous.execute(Channel::stop);
        }
    }

    private void cancelDecoderTask() {
        Future<?> previous;
        // The swap happens under the lock, and the cancel outside it; cancel(true) interrupts the
        // worker, which decodeAndAttach checks.
        synchronized (decoderTaskLock) {
            previous = decoderTask;
            decoderTask = null;
        }
        if (previous != null) {
            previous.cancel(true);
        }
    }

    private void fail(String code) {
        failureCode = code;
        state = State.FAILED;
        resetSignal();
    }

    private void updateSignal(boolean paused) {
        long now = System.nanoTime();
        // The target is the decoded level only when not paused and updated within the last 450 ms.
        // Otherwise it is 0.
        float target = !paused && now - decodedSignalAtNanos <= 450_000_000L ? decodedSignalLevel : 0F;
        // The meter rises fast and falls slowly: from 0 toward 1 it reaches 0.38, then about 0.62;
        // from 0.5 toward 0 it drops to 0.44.
        float response = target > smoothedSignalLevel ? 0.38F : 0.12F;
        smoothedSignalLevel += (target - smoothedSignalLevel) * response;
        // Values below 0.002 snap to zero, so the slow decay settles on exactly zero.
        if (smoothedSignalLevel < 0.002F) {
            smoothedSignalLevel = 0F;
        }
    }

    private void resetSignal() {
        decodedSignalLevel = 0F;
        decodedSignalAtNanos = 0L;
        smoothedSignalLevel = 0F;
    }

    private static void closeQuietly(AudioStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }

    @Override
    public void close() {
        stop();
        // stop runs first, so the generation change and cancellation happen before the worker is
        // interrupted.
        decoderWorker.shutdownNow();
    }

    @FunctionalInterface
    public interface StreamSupplier {
        AudioStream open() throws IOException;
    }

    public enum State {
        IDLE,
        LOADING,
        PLAYING,
        PAUSED,
        ENDED,
        FAILED
    }
}
