/*
 * Immutable, validated snapshot of one emitter's playback: anchor, revision, media ids, shared
 * timeline, volume, audible radius and an optional shared custom track. The constructor strips the
 * ids and rejects inconsistent combinations. A stopped state is therefore always media-free, and a
 * custom track's id always matches its hash. The `stopped` factories build that media-free state
 * with a paused, zero-length timeline anchored at the given tick. `RadioEmitterStateTable` orders
 * states by `revision`.
 */
package dev.dorletix.automobility.autoradio.emitter;

import dev.dorletix.automobility.autoradio.AudibleRadiusPolicy;
import dev.dorletix.automobility.autoradio.sharing.SharedPlaybackTimeline;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.util.Objects;
import java.util.Optional;

/** Validated playback state of one radio emitter. */
public record RadioEmitterPlaybackState(
    RadioEmitterAnchor anchor,
    long revision,
    boolean playing,
    String stationId,
    String trackId,
    SharedPlaybackTimeline timeline,
    float volume,
    float audibleRadiusBlocks,
    SharedTrackDescriptor sharedCustomTrack) {

  /**
   * Applies to the stripped ids. It equals the codec limits `MAX_STATION_ID` and `MAX_TRACK_ID`.
   */
  public static final int MAX_ID_LENGTH = 96;

  public RadioEmitterPlaybackState {
    Objects.requireNonNull(anchor, "anchor");
    // Ids are required only while playing, so stopped states may pass empty strings.
    stationId = boundedId(stationId, "stationId", playing);
    trackId = boundedId(trackId, "trackId", playing);
    Objects.requireNonNull(timeline, "timeline");
    if (revision < 0L) throw new IllegalArgumentException("negative emitter revision");
    if (!Float.isFinite(volume) || volume < 0.0f || volume > 1.0f) {
      throw new IllegalArgumentException("emitter volume outside policy");
    }
    if (!AudibleRadiusPolicy.accepts(audibleRadiusBlocks)) {
      throw new IllegalArgumentException("emitter audible radius outside policy");
    }
    // A stopped state must have empty ids and no custom track. The `stopped` factories satisfy
    // this.
    if (!playing && (!stationId.isEmpty() || !trackId.isEmpty() || sharedCustomTrack != null)) {
      throw new IllegalArgumentException("stopped emitter cannot carry active media");
    }
    // The comparison is exact and case-sensitive. Decoded descriptors carry lowercase hashes, so
    // the track id must be lowercase too.
    if (sharedCustomTrack != null && !trackId.equals(sharedCustomTrack.sha256())) {
      throw new IllegalArgumentException("Custom track id must match its content hash");
    }
  }

  public Optional<SharedTrackDescriptor> customTrack() {
    return Optional.ofNullable(sharedCustomTrack);
  }

  public boolean isAudibleAtDistanceSquared(double distanceSquared) {
    return AudibleRadiusPolicy.contains(distanceSquared, audibleRadiusBlocks);
  }

  public RadioEmitterPlaybackState stopped(long nextRevision, long gameTick) {
    // Keeps this emitter's anchor and radius and applies only the new revision and tick.
    return stopped(anchor, nextRevision, gameTick, audibleRadiusBlocks);
  }

  public static RadioEmitterPlaybackState stopped(
      RadioEmitterAnchor anchor,
      long revision,
      long gameTick) {
    // Uses a default radius of 64 blocks, which must itself pass `AudibleRadiusPolicy`.
    return stopped(anchor, revision, gameTick, 64.0f);
  }

  public static RadioEmitterPlaybackState stopped(
      RadioEmitterAnchor anchor,
      long revision,
      long gameTick,
      float audibleRadiusBlocks) {
    return new RadioEmitterPlaybackState(
        anchor,
        revision,
        false,
        "",
        "",
        new SharedPlaybackTimeline(0L, gameTick, true, 0L),
        0.0f,
        audibleRadiusBlocks,
        null);
  }

  private static String boundedId(String value, String name, boolean required) {
    // Strips before checking, so surrounding whitespace neither counts toward the 96-character
    // limit nor makes an id non-empty. Control characters anywhere in the id are rejected.
    String bounded = Objects.requireNonNull(value, name).strip();
    if ((required && bounded.isEmpty())
        || bounded.length() > MAX_ID_LENGTH
        || bounded.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("invalid " + name);
    }
    return bounded;
  }
}
