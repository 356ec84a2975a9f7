/*
 * Asks for the settings of the speaker at one block position, packed into a single long and sent
 * as eight raw bytes.
 */
package dev.dorletix.automobility.autoradio.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client request for the settings of the speaker at one block position. */
public record SpeakerSettingsRequestPayload(long blockPosition) implements CustomPacketPayload {
  public static final Type<SpeakerSettingsRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "speaker_settings_request_v1"));
  public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsRequestPayload> CODEC =
      StreamCodec.of(SpeakerSettingsRequestPayload::write, SpeakerSettingsRequestPayload::read);

  private static void write(FriendlyByteBuf buffer, SpeakerSettingsRequestPayload payload) {
    // This uses writeLong rather than a VarLong, so the packed position takes a fixed eight bytes
    // even when its high bits are set, and read must use readLong to match.
    buffer.writeLong(payload.blockPosition);
  }

  private static SpeakerSettingsRequestPayload read(FriendlyByteBuf buffer) {
    return new SpeakerSettingsRequestPayload(buffer.readLong());
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
