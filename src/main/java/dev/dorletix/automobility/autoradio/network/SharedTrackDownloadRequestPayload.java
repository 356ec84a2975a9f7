/*
 * Asks for a shared track by its SHA-256 hash. The hash is written with a 64-character limit and
 * read back through readHash, and the constructor passes it through requireHash and keeps what
 * that returns.
 */
package dev.dorletix.automobility.autoradio.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request for a shared track identified by its SHA-256 hash. */
public record SharedTrackDownloadRequestPayload(String sha256) implements CustomPacketPayload {
  public static final Type<SharedTrackDownloadRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "shared_download_request_v1"));
  public static final StreamCodec<FriendlyByteBuf, SharedTrackDownloadRequestPayload> CODEC =
      StreamCodec.of(
          (out, payload) -> out.writeUtf(payload.sha256, 64),
          in -> new SharedTrackDownloadRequestPayload(AutoradioPacketCodecs.readHash(in)));

  public SharedTrackDownloadRequestPayload {
    // This runs on decode as well as on direct construction, so both paths store the value that
    // requireHash returns.
    sha256 = AutoradioPacketCodecs.requireHash(sha256);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
