/*
 * Client-to-server request to start, stop or change playback on one emitter. The emitter is
 * addressed by kind plus either an entity id or a packed block position, not by stable id. The
 * constructor strips and validates every field, so payloads built locally and payloads decoded
 * from the wire obey the same rules. `write` emits fields in a fixed order, and `read` consumes
 * them identically.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client request to control one radio emitter. */
public record RadioEmitterControlPayload(
    RadioEmitterKind targetKind,
    int targetEntityId,
    long targetBlockPosition,

    long clientSequence,
    boolean playing,
    String stationId,
    String trackId,
    long requestedPositionMillis,
    long durationMillis,
    float volume,
    SharedTrackDescriptor sharedCustomTrack) implements CustomPacketPayload {

  public static final Type<RadioEmitterControlPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("automobility_autoradio",
          "emitter_control_v2"));
  public static final StreamCodec<FriendlyByteBuf, RadioEmitterControlPayload> CODEC = StreamCodec.of(
      (buffer, payload) -> write(buffer, payload), RadioEmitterControlPayload::read);

  public RadioEmitterControlPayload {
    Objects.requireNonNull(targetKind, "targetKind");
    // Stripping happens first, so the emptiness and length checks below apply to the trimmed ids.
    stationId = Objects.requireNonNull(stationId, "stationId").strip();
    trackId = Objects.requireNonNull(trackId, "trackId").strip();
    if (clientSequence < 0L) throw new IllegalArgumentException("invalid control sequence");
    // Placed speakers need entity id -1. Moving emitters need a non-negative entity id and block
    // position 0.
    if (targetKind == RadioEmitterKind.PLACED_SPEAKER) {
      if (targetEntityId != -1) throw new IllegalArgumentException("placed speaker control carries entity id");
    } else if (targetEntityId < 0 || targetBlockPosition != 0L) {
      throw new IllegalArgumentException("moving emitter control has invalid target");
    }
    // Duration is capped at 3,600,000 ms, one hour. The requested position is not compared with
    // the duration.
    if (requestedPositionMillis < 0L || durationMillis < 0L
        || durationMillis > 3_600_000L) {
      throw new IllegalArgumentException("invalid control timeline");
    }
    if (!Float.isFinite(volume) || volume < 0.0f || volume > 1.0f) {
      throw new IllegalArgumentException("invalid control volume");
    }
    // A play request must name both a station and a track.
    if (playing && (stationId.isEmpty() || trackId.isEmpty())) {
      throw new IllegalArgumentException("playing control requires station and track");
    }
    // A stop request must carry no media: empty ids and no custom track.
    if (!playing && (!stationId.isEmpty() || !trackId.isEmpty() || sharedCustomTrack != null)) {
      throw new IllegalArgumentException("stopped control carries media");
    }
    // Uses the same limits as the `writeUtf` and `readUtf` calls, so a constructed payload can
    // always be encoded.
    if (stationId.length() > AutoradioPacketCodecs.MAX_STATION_ID
        || trackId.length() > AutoradioPacketCodecs.MAX_TRACK_ID) {
      throw new IllegalArgumentException("control id outside policy");
    }
    // Compares case-insensitively, so a client track id in uppercase still matches the lowercased
    // hash from `readHash`.
    if (sharedCustomTrack != null && !trackId.equalsIgnoreCase(sharedCustomTrack.sha256())) {
      throw new IllegalArgumentException("Custom control hash mismatch");
    }
    // For custom tracks, the declared duration must equal the descriptor's duration exactly.
    if (sharedCustomTrack != null
        && durationMillis != sharedCustomTrack.durationMillis()) {
      throw new IllegalArgumentException("Custom control duration mismatch");
    }
  }

  private static void write(FriendlyByteBuf buffer, RadioEmitterControlPayload payload) {
    // Field order here defines the wire layout that `read` must follow.
    buffer.writeVarInt(payload.targetKind.ordinal());
    buffer.writeInt(payload.targetEntityId);
    buffer.writeLong(payload.targetBlockPosition);
    buffer.writeVarLong(payload.clientSequence);
    buffer.writeBoolean(payload.playing);
    buffer.writeUtf(payload.stationId, AutoradioPacketCodecs.MAX_STATION_ID);
    buffer.writeUtf(payload.trackId, AutoradioPacketCodecs.MAX_TRACK_ID);
    buffer.writeVarLong(payload.requestedPositionMillis);
    buffer.writeVarLong(payload.durationMillis);
    buffer.writeFloat(payload.volume);
    buffer.writeBoolean(payload.sharedCustomTrack != null);
    if (payload.sharedCustomTrack != null) {
      AutoradioPacketCodecs.writeDescriptor(buffer, payload.sharedCustomTrack);
    }
  }

  private static RadioEmitterControlPayload read(FriendlyByteBuf buffer) {
    int ordinal = buffer.readVarInt();
    // The ordinal is range-checked before indexing, so a bad value throws
    // `IllegalArgumentException` rather than `ArrayIndexOutOfBoundsException`.
    if (ordinal < 0 || ordinal >= RadioEmitterKind.values().length) {
      throw new IllegalArgumentException("invalid control emitter kind");
    }
    RadioEmitterKind kind = RadioEmitterKind.values()[ordinal];
    int entityId = buffer.readInt();
    long blockPosition = buffer.readLong();

    long sequence = buffer.readVarLong();
    // Java's left-to-right argument evaluation makes these buffer reads happen in the same order
    // as `write`.
    return new RadioEmitterControlPayload(kind, entityId, blockPosition, sequence,
        buffer.readBoolean(), buffer.readUtf(AutoradioPacketCodecs.MAX_STATION_ID),
        buffer.readUtf(AutoradioPacketCodecs.MAX_TRACK_ID), buffer.readVarLong(),
        buffer.readVarLong(),
        buffer.readFloat(),
        buffer.readBoolean() ? AutoradioPacketCodecs.readDescriptor(buffer) : null);
  }

  /**
   * Returns `TYPE`, which the networking layer uses to find the codec registered in
   * `AutoradioNetworking`.
   */
  @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
