/*
 * Wraps a speaker snapshot in the V2 reply to one client request, tagging it with the dimension
 * and the request id. Encoding writes the dimension, then the id, then the nested snapshot through
 * its own codec, and decoding reads them in that order.
 */
package dev.dorletix.automobility.autoradio.network;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Correlated V2 response carrying a speaker snapshot for one client request. */
public record SpeakerSettingsRefreshPayload(
    String dimensionId, long requestId, SpeakerSettingsPayload snapshot)
    implements CustomPacketPayload {
  public static final Type<SpeakerSettingsRefreshPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "speaker_settings_refresh_v1"));
  public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsRefreshPayload> CODEC =
      StreamCodec.of(
          SpeakerSettingsRefreshPayload::write, SpeakerSettingsRefreshPayload::read);

  public SpeakerSettingsRefreshPayload {
    // The id must strip to a non-empty namespace:path id of at most 160 characters, such as
    // minecraft:overworld, and the stripped form is what gets stored and sent.
    dimensionId = SpeakerSettingsProtocol.requireDimensionId(dimensionId);
    // Only ids of 1 or more pass, which keeps this payload in line with responseMatchesPending and
    // its positive pending id.
    requestId = SpeakerSettingsProtocol.requireRequestId(requestId);
    Objects.requireNonNull(snapshot, "snapshot");
    // A refresh only updates data, so a snapshot with openScreen set is refused.
    if (snapshot.openScreen()) {
      throw new IllegalArgumentException("speaker refresh cannot open a screen");
    }
  }

  private static void write(FriendlyByteBuf buffer, SpeakerSettingsRefreshPayload payload) {
    buffer.writeUtf(payload.dimensionId, SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH);
    buffer.writeVarLong(payload.requestId);
    SpeakerSettingsPayload.CODEC.encode(buffer, payload.snapshot);
  }

  private static SpeakerSettingsRefreshPayload read(FriendlyByteBuf buffer) {
    return new SpeakerSettingsRefreshPayload(
        buffer.readUtf(SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH),
        buffer.readVarLong(),
        SpeakerSettingsPayload.CODEC.decode(buffer));
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
