/*
 * Carries one slice of an uploaded track, named by transfer id, content hash and byte offset, and
 * checks itself when built. The constructor also runs on every decode, and it rejects a negative
 * offset, a size outside 1 to 32768 bytes, and a CRC32C that does not match the bytes. The byte
 * array is copied both on the way in and on the way out, and equality compares array contents.
 */
package dev.dorletix.automobility.autoradio.network;

import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** CRC32C-checked upload chunk sent as a variable-length byte array. */
public record SharedTrackChunkPayload(
    UUID transferId, String sha256, long offset, byte[] bytes, int crc32c)
    implements CustomPacketPayload {
  public static final Type<SharedTrackChunkPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "automobility_autoradio",
      "shared_track_chunk_v1"));
  public static final StreamCodec<FriendlyByteBuf, SharedTrackChunkPayload> CODEC =
      StreamCodec.of(
          (out, payload) -> {
            out.writeUUID(payload.transferId);
            out.writeUtf(payload.sha256, 64);
            out.writeVarLong(payload.offset);
            // writeByteArray puts a VarInt length before the bytes, and the reader caps that
            // length at 32768, the same limit the constructor enforces.
            out.writeByteArray(payload.bytes);
            out.writeInt(payload.crc32c);
          },
          in ->
              new SharedTrackChunkPayload(
                  in.readUUID(),
                  AutoradioPacketCodecs.readHash(in),
                  in.readVarLong(),
                  in.readByteArray(32768),
                  in.readInt()));

  public SharedTrackChunkPayload {
    Objects.requireNonNull(transferId, "transferId");
    sha256 = AutoradioPacketCodecs.requireHash(sha256);
    if (offset < 0) {
      throw new IllegalArgumentException("negative chunk offset");
    }
    if (bytes == null || bytes.length <= 0 || bytes.length > 32768) {
      throw new IllegalArgumentException("chunk size outside policy");
    }
    // The copy is made before the checksum, so the stored bytes are exactly the ones verified, and
    // later changes to the caller's array cannot alter them.
    bytes = bytes.clone();
    if (SharedTrackAssembler.crc32c(bytes) != crc32c) {
      throw new IllegalArgumentException("chunk CRC32C mismatch");
    }
  }

  @Override
  public byte[] bytes() {
    // Returns a copy so callers cannot modify the chunk held by the record.
    return bytes.clone();
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  @Override
  public boolean equals(Object other) {
    // Arrays are compared by content here, because the generated record equality would compare the
    // array by reference.
    return other instanceof SharedTrackChunkPayload that
        && transferId.equals(that.transferId)
        && sha256.equals(that.sha256)
        && offset == that.offset
        && crc32c == that.crc32c
        && Arrays.equals(bytes, that.bytes);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(transferId, sha256, offset, crc32c);
    return 31 * result + Arrays.hashCode(bytes);
  }
}
