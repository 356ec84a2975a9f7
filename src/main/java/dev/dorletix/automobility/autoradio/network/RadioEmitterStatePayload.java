/*
 * Carries one radio emitter's playback state as a custom packet payload, leaving the whole byte
 * layout to AutoradioPacketCodecs, so the writer and reader there must stay symmetric.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Playback state for one radio emitter. */
public record RadioEmitterStatePayload(RadioEmitterPlaybackState state) implements CustomPacketPayload {
  public static final Type<RadioEmitterStatePayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("automobility_autoradio", "emitter_state_v2"));
  /**
   * Encoding and decoding go through the paired writePlaybackState and readPlaybackState helpers,
   * and the record adds no framing of its own.
   */
  public static final StreamCodec<FriendlyByteBuf, RadioEmitterStatePayload> CODEC =
      StreamCodec.of(
          (buffer, payload) -> AutoradioPacketCodecs.writePlaybackState(buffer, payload.state()),
          buffer -> new RadioEmitterStatePayload(AutoradioPacketCodecs.readPlaybackState(buffer)));

  public RadioEmitterStatePayload {
    // A null state is refused when the record is built, so the writer never receives one.
    Objects.requireNonNull(state, "state");
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
