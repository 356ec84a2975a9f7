/*
 * Submits new settings for the speaker at one block position, together with the revision the
 * update expects. The settings use the same layout as the snapshot payload through its shared
 * helpers, and decoding passes back through the constructor checks.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client request to update a speaker's settings at an expected revision. */
public record SpeakerSettingsUpdatePayload(
    long blockPosition, long expectedRevision, SpeakerSettings settings)
    implements CustomPacketPayload {
  public static final Type<SpeakerSettingsUpdatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "speaker_settings_update_v1"));
  public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsUpdatePayload> CODEC =
      StreamCodec.of(SpeakerSettingsUpdatePayload::write, SpeakerSettingsUpdatePayload::read);

  public SpeakerSettingsUpdatePayload {
    // Zero is allowed, and only a negative expected revision is refused, matching the non-negative
    // revisions in SpeakerSettingsPayload.
    if (expectedRevision < 0) {
      throw new IllegalArgumentException("negative expected revision");
    }
    Objects.requireNonNull(settings, "settings");
  }

  private static void write(FriendlyByteBuf buffer, SpeakerSettingsUpdatePayload payload) {
    buffer.writeLong(payload.blockPosition);
    buffer.writeVarLong(payload.expectedRevision);
    SpeakerSettingsPayload.writeSettings(buffer, payload.settings);
  }

  private static SpeakerSettingsUpdatePayload read(FriendlyByteBuf buffer) {
    // Arguments are evaluated left to right, so the position, revision and settings are read in
    // the order write produced them.
    return new SpeakerSettingsUpdatePayload(
        buffer.readLong(), buffer.readVarLong(), SpeakerSettingsPayload.readSettings(buffer));
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
