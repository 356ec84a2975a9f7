// Stand-in for Fabric's ClientPlayNetworking: client receivers, and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), Objects.requireNonNull(handler, "handler")) == null;
    }

    /** Whether the server registered a receiver for the type (false while not connected). */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = connection();
        return connection != null && connection.canReceive(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = connection();
        if (connection == null) {
            throw new IllegalStateException("not connected to a server");
        }
        connection.sendPacket(payload);
    }

    /** Host: the ids sent in the hello. */
    public static Set<Identifier> receiverIds() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Host: runs the receiver for a decoded payload on the client thread; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload, Minecraft client) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(client, client.player));
        return true;
    }

    private static ClientPacketListener connection() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client == null ? null : client.getConnection();
        return connection != null && connection.isConnected() ? connection : null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
