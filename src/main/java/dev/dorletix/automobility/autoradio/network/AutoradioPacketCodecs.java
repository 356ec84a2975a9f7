/*
 * Shared read and write helpers for autoradio payloads. Each reader consumes fields in exactly the
 * order its writer emits them. Decoded values pass through the record constructors, so malformed
 * or inconsistent input throws `IllegalArgumentException` instead of producing an object. Enums
 * travel as range-checked ordinals. Hashes must be 64 hex characters and are lowercased on read.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;
import dev.dorletix.automobility.autoradio.sharing.SharedPlaybackTimeline;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;

/** Shared buffer codecs for autoradio payloads. */
final class AutoradioPacketCodecs {
  /**
   * These match `RadioEmitterPlaybackState.MAX_ID_LENGTH`. `writeUtf` and `readUtf` reject longer
   * strings.
   */
  static final int MAX_STATION_ID = 96;
  static final int MAX_TRACK_ID = 96;

  /**
   * 64 hex digits, i.e. a hex-encoded SHA-256 digest, in either letter case.
   */
  private static final Pattern HASH = Pattern.compile("[0-9a-fA-F]{64}");

  private AutoradioPacketCodecs() {}

  static void writeAnchor(FriendlyByteBuf buffer, RadioEmitterAnchor anchor) {
    buffer.writeVarInt(anchor.kind().ordinal());
    buffer.writeUUID(anchor.stableId());
    // Placed speakers write their `-1` entity id unchanged.
    buffer.writeInt(anchor.entityId());
    buffer.writeLong(anchor.packedBlockPosition());
  }

  static RadioEmitterAnchor readAnchor(FriendlyByteBuf buffer) {
    RadioEmitterKind kind = enumByOrdinal(RadioEmitterKind.values(), buffer.readVarInt(), "emitter kind");
    UUID stableId = buffer.readUUID();
    // Java evaluates arguments left to right, so the entity id is read before the block position,
    // matching `writeAnchor`.
    return new RadioEmitterAnchor(kind, stableId, buffer.readInt(), buffer.readLong());
  }

  static void writeTimeline(FriendlyByteBuf buffer, SharedPlaybackTimeline timeline) {
    buffer.writeVarLong(timeline.anchorPositionMillis());
    buffer.writeVarLong(timeline.anchorGameTick());
    buffer.writeBoolean(timeline.paused());
    buffer.writeVarLong(timeline.durationMillis());
  }

  static SharedPlaybackTimeline readTimeline(FriendlyByteBuf buffer) {
    return new SharedPlaybackTimeline(
        buffer.readVarLong(), buffer.readVarLong(), buffer.readBoolean(), buffer.readVarLong());
  }

  static void writeDescriptor(FriendlyByteBuf buffer, SharedTrackDescriptor descriptor) {
    // These string limits (64, 512 and 384) must stay identical in `readHash` and
    // `readDescriptor`.
    buffer.writeUtf(descriptor.sha256(), 64);
    buffer.writeVarLong(descriptor.sizeBytes());
    buffer.writeVarInt(descriptor.format().ordinal());
    buffer.writeUtf(descriptor.title(), 512);
    buffer.writeUtf(descriptor.artist(), 384);
    buffer.writeVarLong(descriptor.durationMillis());
  }

  static SharedTrackDescriptor readDescriptor(FriendlyByteBuf buffer) {
    return new SharedTrackDescriptor(
        readHash(buffer), buffer.readVarLong(),
        enumByOrdinal(SharedAudioFormat.values(), buffer.readVarInt(), "audio format"),
        buffer.readUtf(512),
        buffer.readUtf(384),
        buffer.readVarLong());
  }

  static void writePlaybackState(FriendlyByteBuf buffer, RadioEmitterPlaybackState state) {
    writeAnchor(buffer, state.anchor());
    buffer.writeVarLong(state.revision());
    buffer.writeBoolean(state.playing());
    buffer.writeUtf(state.stationId(), MAX_STATION_ID);
    buffer.writeUtf(state.trackId(), MAX_TRACK_ID);
    writeTimeline(buffer, state.timeline());
    buffer.writeFloat(state.volume());
    buffer.writeFloat(state.audibleRadiusBlocks());
    // A presence flag comes first, and the descriptor follows only when the flag is true.
    buffer.writeBoolean(state.sharedCustomTrack() != null);
    if (state.sharedCustomTrack() != null) writeDescriptor(buffer, state.sharedCustomTrack());
  }

  static RadioEmitterPlaybackState readPlaybackState(FriendlyByteBuf buffer) {
    RadioEmitterAnchor anchor = readAnchor(buffer);
    long revision = buffer.readVarLong();
    boolean playing = buffer.readBoolean();
    String stationId = buffer.readUtf(MAX_STATION_ID);
    String trackId = buffer.readUtf(MAX_TRACK_ID);
    SharedPlaybackTimeline timeline = readTimeline(buffer);
    float volume = buffer.readFloat();
    float audibleRadius = buffer.readFloat();
    SharedTrackDescriptor descriptor = buffer.readBoolean() ? readDescriptor(buffer) : null;
    // The constructor re-applies every state rule. For example, a stopped state that carries a
    // track id throws here.
    return new RadioEmitterPlaybackState(
        anchor, revision, playing, stationId, trackId, timeline, volume, audibleRadius, descriptor);
  }

  static String readHash(FriendlyByteBuf buffer) {
    String value = buffer.readUtf(64);
    // Examples: 63 characters, or any non-hex letter, are rejected. Uppercase digits are accepted
    // and returned lowercase.
    if (!HASH.matcher(value).matches()) throw new IllegalArgumentException("invalid shared track hash");
    return value.toLowerCase(Locale.ROOT);
  }

  /**
   * Applies the same check to an in-memory string, rejecting null as well.
   */
  static String requireHash(String value) {
    if (value == null || !HASH.matcher(value).matches()) {
      throw new IllegalArgumentException("invalid shared track hash");
    }
    return value.toLowerCase(Locale.ROOT);
  }

  private static <T> T enumByOrdinal(T[] values, int ordinal, String name) {
    // `RadioEmitterKind` has three constants, so ordinal 3 or -1 throws here.
    if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("invalid " + name);
    return values[ordinal];
  }
}
