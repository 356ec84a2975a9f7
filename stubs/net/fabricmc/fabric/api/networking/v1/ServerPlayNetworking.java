// Stand-in for Fabric's ServerPlayNetworking: server receivers, and sending to one player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), Objects.requireNonNull(handler, "handler")) == null;
    }

    /** Whether the player's client registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.canReceive(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) {
            throw new IllegalStateException(player.getScoreboardName() + " has no connection");
        }
        player.connection.send(payload);
    }

    /** Host: the ids sent in the hello. */
    public static Set<Identifier> receiverIds() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Host: runs the receiver for a decoded payload on the server thread; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload, ServerPlayer player) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(player.getServer(), player));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
