/*
 * Serialises a full speaker snapshot: block position, revision, owner name, settings, visual state
 * and four permission or screen flags. write and read must keep the same field order, and enums
 * travel as ordinals that are checked against the current constant count before use. The settings
 * helpers are package-visible so that other payloads reuse the same settings layout.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Snapshot of one speaker's settings together with the viewer's permissions. */
public record SpeakerSettingsPayload(
    long blockPosition,
    long revision,
    String ownerName,
    SpeakerSettings settings,
    SpeakerVisualState visualState,
    boolean enabled,
    boolean canControl,
    boolean canManage,
    boolean openScreen)
    implements CustomPacketPayload {
  public static final Type<SpeakerSettingsPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("automobility_autoradio", "speaker_settings_v1"));
  public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsPayload> CODEC =
      StreamCodec.of(SpeakerSettingsPayload::write, SpeakerSettingsPayload::read);

  public SpeakerSettingsPayload {
    // Negative revisions are refused in both directions, since decoding also runs this
    // constructor.
    if (revision < 0) {
      throw new IllegalArgumentException("negative speaker settings revision");
    }
    // The name is stripped before the 32-character and control-character checks, so surrounding
    // whitespace neither counts toward the limit nor reaches the wire.
    ownerName = Objects.requireNonNull(ownerName, "ownerName").strip();
    if (ownerName.length() > 32 || ownerName.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("invalid speaker owner name");
    }
    Objects.requireNonNull(settings, "settings");
    Objects.requireNonNull(visualState, "visualState");
    // Managing a speaker always implies being able to control it.
    if (canManage && !canControl) {
      throw new IllegalArgumentException("manager cannot be denied control");
    }
  }

  private static void write(FriendlyByteBuf buffer, SpeakerSettingsPayload payload) {
    buffer.writeLong(payload.blockPosition);
    buffer.writeVarLong(payload.revision);
    // The limit of 32 matches the constructor's check, so any payload that could be constructed
    // can also be written.
    buffer.writeUtf(payload.ownerName, 32);
    writeSettings(buffer, payload.settings);
    // The visual state is sent as an ordinal, so reordering or inserting SpeakerVisualState
    // constants changes what an encoded value means.
    buffer.writeVarInt(payload.visualState.ordinal());
    buffer.writeBoolean(payload.enabled);
    buffer.writeBoolean(payload.canControl);
    buffer.writeBoolean(payload.canManage);
    buffer.writeBoolean(payload.openScreen);
  }

  private static SpeakerSettingsPayload read(FriendlyByteBuf buffer) {
    long position = buffer.readLong();
    long revision = buffer.readVarLong();
    String owner = buffer.readUtf(32);
    SpeakerSettings settings = readSettings(buffer);
    int visual = buffer.readVarInt();
    // The range is checked before indexing, so an out-of-range ordinal gives an
    // IllegalArgumentException rather than an array index error.
    if (visual < 0 || visual >= SpeakerVisualState.values().length) {
      throw new IllegalArgumentException("invalid speaker visual state");
    }
    // The four booleans are read as constructor arguments, which Java evaluates left to right,
    // matching the write order enabled, canControl, canManage, openScreen.
    return new SpeakerSettingsPayload(
        position,
        revision,
        owner,
        settings,
        SpeakerVisualState.values()[visual],
        buffer.readBoolean(),
        buffer.readBoolean(),
        buffer.readBoolean(),
        buffer.readBoolean());
  }

  static void writeSettings(FriendlyByteBuf buffer, SpeakerSettings settings) {
    // This field order is the settings layout shared with SpeakerSettingsUpdatePayload, and
    // readSettings must mirror it exactly.
    buffer.writeUtf(settings.displayName(), 64);
    buffer.writeFloat(settings.volume());
    buffer.writeVarInt(settings.audibleRadiusBlocks());
    buffer.writeVarInt(settings.accessMode().ordinal());
    buffer.writeVarInt(settings.redstoneMode().ordinal());
    buffer.writeUtf(settings.stationId(), SpeakerSettings.MAX_STATION_ID_LENGTH);
  }

  static SpeakerSettings readSettings(FriendlyByteBuf buffer) {
    String name = buffer.readUtf(64);
    float volume = buffer.readFloat();
    int radius = buffer.readVarInt();
    int access = buffer.readVarInt();
    int redstone = buffer.readVarInt();
    // Both mode ordinals are validated before lookup, and the station id is read only after this
    // check passes.
    if (access < 0
        || access >= SpeakerAccessMode.values().length
        || redstone < 0
        || redstone >= SpeakerRedstoneMode.values().length) {
      throw new IllegalArgumentException("invalid speaker settings enum");
    }
    return new SpeakerSettings(
        name,
        volume,
        radius,
        SpeakerAccessMode.values()[access],
        SpeakerRedstoneMode.values()[redstone],
        buffer.readUtf(SpeakerSettings.MAX_STATION_ID_LENGTH));
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
