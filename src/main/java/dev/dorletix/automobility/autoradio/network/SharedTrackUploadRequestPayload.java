/*
 * Opens or resumes a chunked upload, naming the transfer, the track hash, the offset to resume
 * from, the chunk size and a rate cap. Fields are written in declaration order, the integers as
 * variable-length values, and the constructor checks them against policy on both send and receive.
 */
package dev.dorletix.automobility.autoradio.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to begin or resume a chunked upload at a bounded transfer rate. */
public record SharedTrackUploadRequestPayload(
    UUID transferId,
    String sha256,
    long resumeOffset,
    int chunkBytes,
    long maximumBytesPerSecond)
    implements CustomPacketPayload {
  /** Upper accepted protocol rate. */
  public static final long MAXIMUM_TRANSFER_BYTES_PER_SECOND = 8L * 1024L * 1024L;
  public static final Type<SharedTrackUploadRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "shared_upload_request_v2"));
  public static final StreamCodec<FriendlyByteBuf, SharedTrackUploadRequestPayload> CODEC =
      StreamCodec.of(
          (out, payload) -> {
            out.writeUUID(payload.transferId);
            out.writeUtf(payload.sha256, 64);
            out.writeVarLong(payload.resumeOffset);
            out.writeVarInt(payload.chunkBytes);
            out.writeVarLong(payload.maximumBytesPerSecond);
          },
          in ->
              new SharedTrackUploadRequestPayload(
                  in.readUUID(),
                  AutoradioPacketCodecs.readHash(in),
                  in.readVarLong(),
                  in.readVarInt(),
                  in.readVarLong()));

  public SharedTrackUploadRequestPayload {
    Objects.requireNonNull(transferId, "transferId");
    sha256 = AutoradioPacketCodecs.requireHash(sha256);
    // Accepted ranges are a resumeOffset of at least 0, a chunkBytes from 1 to 32768, and a rate
    // between chunkBytes and 8 MiB per second, so at least one full chunk fits in a second. For
    // example, 32768-byte chunks at the 8388608-byte cap allow up to 256 chunks per second.
    if (resumeOffset < 0
        || chunkBytes <= 0
        || chunkBytes > 32768
        || maximumBytesPerSecond < chunkBytes
        || maximumBytesPerSecond > MAXIMUM_TRANSFER_BYTES_PER_SECOND) {
      throw new IllegalArgumentException("upload request outside policy");
    }
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
