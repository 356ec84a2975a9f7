package dev.dorletix.automobility.autoradio.runtime;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;

/**
 * Receives playback updates from {@code RadioController} so they can be shared beyond this client.
 */
public interface RadioPlaybackPublisher extends AutoCloseable {
    /**
     * Binds playback to an emitter.
     *
     * @param emitter the emitter playing the radio
     */
    void bindEmitter(RadioEmitterAnchor emitter);

    /** Releases the bound emitter. */
    void unbindEmitter();

    /** Publishes the playing station and track with its position and volume. */
    void publishPlaying(RadioStation station, RadioTrack track, long positionMillis, float volume);

    /** Publishes that playback stopped. */
    void publishStopped();

    /**
     * No-op by default, so implementations without resources need not override it.
     */
    @Override
    default void close() {}

    /**
     * Always returns the same shared instance, whose methods do nothing.
     */
    static RadioPlaybackPublisher localOnly() {
        return LocalOnlyHolder.INSTANCE;
    }

    /**
     * The nested holder is initialized only on first use of localOnly, which creates the instance
     * then.
     */
    final class LocalOnlyHolder {
        private static final RadioPlaybackPublisher INSTANCE = new RadioPlaybackPublisher() {
            @Override
            public void bindEmitter(RadioEmitterAnchor emitter) {}

            @Override
            public void unbindEmitter() {}

            @Override
            public void publishPlaying(RadioStation station, RadioTrack track, long positionMillis, float volume) {}

            @Override
            public void publishStopped() {}
        };

        private LocalOnlyHolder() {}
    }
}
