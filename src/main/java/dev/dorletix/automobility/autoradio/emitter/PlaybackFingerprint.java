/*
 * Captures where one playing emitter is in its track (station, track, position within the
 * duration) so that two emitters can be compared for sync. `from` samples a playback state's
 * timeline at a game tick. `synchronizedWith` then requires matching media identity and duration,
 * and measures the phase gap, wrapping around the track end when the duration is known.
 */
package dev.dorletix.automobility.autoradio.emitter;

import java.util.Objects;

/** Phase fingerprint of one concrete emitter timeline. */
public record PlaybackFingerprint(
    String stationId,
    String trackId,
    long positionMillis,
    long durationMillis) {

  public PlaybackFingerprint {
    stationId = Objects.requireNonNull(stationId, "stationId");
    trackId = Objects.requireNonNull(trackId, "trackId");
    if (stationId.isBlank() || trackId.isBlank()) {
      throw new IllegalArgumentException("playback fingerprint requires media identity");
    }
    if (positionMillis < 0L || durationMillis < 0L) {
      throw new IllegalArgumentException("negative playback fingerprint time");
    }
    // Reduces the position into the track's range so that later comparisons work on phase. For
    // example, duration 180000 and position 190000 become 10000. A duration of 0 is treated as
    // unknown, and the raw position is kept.
    if (durationMillis > 0L) positionMillis %= durationMillis;
  }

  public static PlaybackFingerprint from(RadioEmitterPlaybackState state, long gameTick) {
    Objects.requireNonNull(state, "state");
    // Callers must check `playing()` before building a fingerprint. A stopped state throws here
    // rather than returning a value.
    if (!state.playing()) throw new IllegalArgumentException("stopped emitter has no fingerprint");
    return new PlaybackFingerprint(
        state.stationId(),
        state.trackId(),
        state.timeline().positionAt(gameTick),
        state.timeline().durationMillis());
  }

  /**
   * Emitters are synchronized when they play the same media and their phases differ by at most
   * the tolerance, wrapping around the track duration when it is known.
   */
  public boolean synchronizedWith(PlaybackFingerprint other, long toleranceMillis) {
    Objects.requireNonNull(other, "other");
    if (toleranceMillis < 0L) throw new IllegalArgumentException("negative phase tolerance");
    // Different stations, tracks or durations count as unsynchronized whatever the positions, so
    // the wrap below always uses one shared duration.
    if (!stationId.equals(other.stationId)
        || !trackId.equals(other.trackId)
        || durationMillis != other.durationMillis) {
      return false;
    }
    long direct = absoluteDifference(positionMillis, other.positionMillis);
    // Takes the shorter way around the track. With duration 180000 and positions 500 and 179800,
    // direct is 179300 and the wrapped gap is 700. That result is then checked against the
    // tolerance.
    long delta = durationMillis > 0L ? Math.min(direct, durationMillis - direct) : direct;
    return delta <= toleranceMillis;
  }

  private static long absoluteDifference(long left, long right) {
    // Both inputs are non-negative after construction, so this subtraction cannot overflow.
    return left >= right ? left - right : right - left;
  }
}
