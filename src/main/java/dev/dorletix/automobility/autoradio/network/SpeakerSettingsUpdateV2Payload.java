/*
 * Wraps an inner settings update with a dimension id and a request id so the request can be
 * matched to a later result. Encoding writes the capped dimension string, then the request id as a
 * var-long, then hands the rest of the buffer to the inner payload's codec. Decoding mirrors that
 * order, and the constructor's checks also run on received data.
 */
package dev.dorletix.automobility.autoradio.network;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Speaker settings update request that wraps the inner update with a dimension and request identifier.
 */
public record SpeakerSettingsUpdateV2Payload(
        String dimensionId,
        long requestId,
        SpeakerSettingsUpdatePayload update
) implements CustomPacketPayload {
    public static final Type<SpeakerSettingsUpdateV2Payload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "automobility_autoradio",
            "speaker_settings_update_v2"
    ));

    public static final StreamCodec<FriendlyByteBuf, SpeakerSettingsUpdateV2Payload> CODEC = StreamCodec.of(
            SpeakerSettingsUpdateV2Payload::write,
            SpeakerSettingsUpdateV2Payload::read
    );

    public SpeakerSettingsUpdateV2Payload {
        dimensionId = SpeakerSettingsProtocol.requireDimensionId(dimensionId);
        requestId = SpeakerSettingsProtocol.requireRequestId(requestId);
        Objects.requireNonNull(update, "update");
    }

    private static void write(FriendlyByteBuf buffer, SpeakerSettingsUpdateV2Payload payload) {
        buffer.writeUtf(payload.dimensionId, SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH);
        buffer.writeVarLong(payload.requestId);
        // The inner codec writes its own fields after the prefix, so read must decode the prefix
        // first and then delegate for the remainder.
        SpeakerSettingsUpdatePayload.CODEC.encode(buffer, payload.update);
    }

    private static SpeakerSettingsUpdateV2Payload read(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which makes the reads happen in the
        // same order as write; reordering these arguments would misparse the buffer.
        return new SpeakerSettingsUpdateV2Payload(
                buffer.readUtf(SpeakerSettingsProtocol.MAX_DIMENSION_ID_LENGTH),
                buffer.readVarLong(),
                SpeakerSettingsUpdatePayload.CODEC.decode(buffer)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
