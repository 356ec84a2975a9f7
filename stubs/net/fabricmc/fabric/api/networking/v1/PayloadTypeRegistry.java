// Stand-in for Fabric's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");
    private static final int MAX_PAYLOAD = 1 << 20;

    private final String direction;
    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /** A type registered twice in one direction throws. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        Objects.requireNonNull(codec, "codec");
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException(type.id() + " is already registered " + direction);
        }
    }

    /** Host: the payload's bytes through its registered codec (codec faults propagate). */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("payload " + id + " is not registered " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Host: a connection frame for the payload: its kind, its id, then what its codec wrote. */
    public FriendlyByteBuf frame(CustomPacketPayload payload) {
        return new FriendlyByteBuf().writeVarInt(Connection.PAYLOAD).writeUtf(payload.type().id().toString(), 256)
                .writeByteArray(encode(payload));
    }

    /** Host: the payload of a frame whose kind has been read; throws as decode does. */
    public CustomPacketPayload read(FriendlyByteBuf frame) {
        Identifier id = Identifier.parse(frame.readUtf(256));
        return decode(id, frame.readByteArray(MAX_PAYLOAD));
    }

    /** Host: the payload decoded from bytes; throws on an unknown id, a codec fault or bytes left over. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        StreamCodec<? super FriendlyByteBuf, ?> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("payload " + id + " is not registered " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        Object payload = codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalArgumentException("payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        return (CustomPacketPayload) payload;
    }
}
