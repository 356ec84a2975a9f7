/*
 * Carries the outcome of one speaker settings update request, keyed by dimension id and request
 * id, along with a block position, an expected revision and a result value. CODEC routes through
 * the private write and read methods, which must handle the fields in the same order. Decoding
 * ends in the canonical constructor, so its checks apply to received packets as well as to locally
 * built ones.
 */
package dev.dorletix.automobility.autoradio.network;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Result of a speaker settings update request, identified by its request identifier.
 */
public record SpeakerSettingsUpdateResultPayload(
        String dimensionId,
        long requestId,
        long blockPosition,
        long expectedRevision,
        Result result
) implements CustomPacketPayload {
    public static final Type<SpeakerSettingsUpdateResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "automobility_autoradio",
            "speaker_settings_update_result_v1"
    ));

    public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsUpdateResultPayload> CODEC = StreamCodec.of(
            SpeakerSettingsUpdateResultPayload::write,
            SpeakerSettingsUpdateResultPayload::read
    );

    /**
     * A failing check throws from read as well, so a malformed packet is rejected instead of being
     * delivered; blockPosition is the only field left unchecked.
     */
    public SpeakerSettingsUpdateResultPayload {
        dimensionId = SpeakerSettingsProtocol.requireDimensionId(dimensionId);
        requestId = SpeakerSettingsProtocol.requireRequestId(requestId);
        if (expectedRevision < 0L) {
            throw new IllegalArgumentException("negative expected revision");
        }
        Objects.requireNonNull(result, "result");
    }

    private static void write(FriendlyByteBuf buffer, SpeakerSettingsUpdateResultPayload payload) {
        buffer.writeUtf(payload.dimensionId, SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH);
        buffer.writeVarLong(payload.requestId);
        // Written as a fixed eight-byte long while the neighbouring fields use var-length
        // encoding, so read must use readLong at the same position.
        buffer.writeLong(payload.blockPosition);
        buffer.writeVarLong(payload.expectedRevision);
        // The result goes on the wire as its ordinal, so reordering or inserting Result constants
        // changes what existing numbers mean; new constants are only compatible when appended.
        buffer.writeVarInt(payload.result.ordinal());
    }

    private static SpeakerSettingsUpdateResultPayload read(FriendlyByteBuf buffer) {
        String dimensionId = buffer.readUtf(SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH);
        long requestId = buffer.readVarLong();
        long blockPosition = buffer.readLong();
        long expectedRevision = buffer.readVarLong();
        int ordinal = buffer.readVarInt();
        Result[] results = Result.values();
        // With four constants, ordinals 0 to 3 are accepted and 4 or a negative value throws,
        // instead of letting the array lookup fail.
        if (ordinal < 0 || ordinal >= results.length) {
            throw new IllegalArgumentException("invalid speaker settings update result");
        }
        return new SpeakerSettingsUpdateResultPayload(
                dimensionId,
                requestId,
                blockPosition,
                expectedRevision,
                results[ordinal]
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Possible outcomes of a speaker settings update request. */
    public enum Result {
        APPLIED,
        STALE,
        DENIED,
        UNAVAILABLE
    }
}
