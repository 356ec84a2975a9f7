// Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection on the server, and its world mirror.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerActions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Minecraft, where chunk and entity tracking send world data, this stub mirrors the level
 * itself: syncWorld compares blocks, block entity data and entity snapshots with what it last sent
 * and writes only the changes, and it runs before each payload.
 */
public class ServerGamePacketListenerImpl implements PacketSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("host");

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final Set<Identifier> remoteReceivers;
    // What this player's client holds, so only changes are sent.
    private ServerLevel syncedLevel;
    private final Map<BlockPos, BlockState> sentBlocks = new HashMap<>();
    private final Map<BlockPos, CompoundTag> sentTags = new HashMap<>();
    private final Map<Integer, byte[]> sentEntities = new HashMap<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, Set<Identifier> remoteReceivers) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.remoteReceivers = Set.copyOf(remoteReceivers);
    }

    public boolean canReceive(Identifier id) {
        return remoteReceivers.contains(id);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Closes the connection with no reason given and nothing sent to the client, where Minecraft's
     * disconnect takes a reason and tells the client before closing.
     */
    public void disconnect() {
        connection.close();
    }

    /** Encodes through the clientbound codec now, so a codec fault throws at the caller. */
    public void send(CustomPacketPayload payload) {
        // The mirror goes first, so a payload never reaches the client before the blocks it names.
        syncWorld();
        connection.send(PayloadTypeRegistry.clientboundPlay().frame(payload));
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        send(payload);
    }

    public void sendOverlay(String text) {
        connection.send(frame(Connection.OVERLAY).writeUtf(text, 32767));
    }

    /** A line the client prints as it is. */
    public void sendReply(String text) {
        connection.send(frame(Connection.REPLY).writeUtf(text, 32767));
    }

    /** Runs the client's payloads and world lines in arrival order, on the server thread. */
    public void handleIncoming() {
        for (FriendlyByteBuf frame : connection.receive()) {
            int kind = frame.readVarInt();
            if (kind == Connection.PAYLOAD) {
                receivePayload(frame);
            } else if (kind == Connection.ACTION) {
                String line = frame.readUtf(32767);
                try {
                    PlayerActions.apply(player, line);
                } catch (RuntimeException failure) {
                    LOGGER.error("[server] {} failed: {}", player.getScoreboardName(), line, failure);
                    sendReply("[server] failed: " + failure);
                }
            }
        }
    }

    private void receivePayload(FriendlyByteBuf frame) {
        CustomPacketPayload payload;
        try {
            payload = PayloadTypeRegistry.serverboundPlay().read(frame);
        } catch (RuntimeException failure) {
            LOGGER.warn("[server] rejected payload from {}: {}", player.getScoreboardName(), failure.toString());
            return;
        }
        Identifier id = payload.type().id();
        try {
            if (!ServerPlayNetworking.receive(payload, player)) {
                LOGGER.warn("[server] no receiver for payload {}", id);
            }
        } catch (RuntimeException failure) {
            LOGGER.error("[server] receiver of {} failed", id, failure);
        }
    }

    /** Sends what changed in the player's level since the last call (everything after a dimension change). */
    public void syncWorld() {
        ServerLevel level = player.level();
        if (level != syncedLevel) {
            if (syncedLevel != null) {
                // A dimension change is one text frame naming the new dimension, where Minecraft
                // sends a respawn packet.
                connection.send(frame(Connection.DIMENSION).writeUtf(level.dimension().identifier().toString(), 256));
            }
            syncedLevel = level;
            sentBlocks.clear();
            sentTags.clear();
            sentEntities.clear();
        }
        connection.send(frame(Connection.TIME).writeVarLong(level.getGameTime()));
        Map<BlockPos, BlockState> blocks = level.getBlockStates();
        for (BlockPos pos : new ArrayList<>(sentBlocks.keySet())) {
            if (!blocks.containsKey(pos)) {
                sentBlocks.remove(pos);
                sentTags.remove(pos);
                connection.send(frame(Connection.BLOCK).writeLong(pos.asLong()).writeUtf("minecraft:air", 32767));
            }
        }
        blocks.forEach((pos, state) -> {
            if (sentBlocks.get(pos) != state) {
                sentBlocks.put(pos, state);
                // A replaced block gets a fresh block entity on the client, so its data goes again.
                sentTags.remove(pos);
                connection.send(frame(Connection.BLOCK).writeLong(pos.asLong()).writeUtf(state.toString(), 32767));
            }
        });
        for (BlockEntity blockEntity : level.getBlockEntities()) {
            if (blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket data
                    && !data.tag().equals(sentTags.get(data.pos()))) {
                sentTags.put(data.pos(), data.tag());
                connection.send(frame(Connection.BLOCK_ENTITY).writeLong(data.pos().asLong()).writeNbt(data.tag()));
            }
        }
        syncEntities(level);
    }

    private void syncEntities(ServerLevel level) {
        // Vehicles go last, so the passengers they name already exist on the client.
        List<Entity> ordered = new ArrayList<>(level.getEntities());
        ordered.sort((a, b) -> Boolean.compare(!a.getPassengers().isEmpty(), !b.getPassengers().isEmpty()));
        Set<Integer> present = new HashSet<>();
        for (Entity entity : ordered) {
            present.add(entity.getId());
            byte[] snapshot = describe(entity).toByteArray();
            if (!Arrays.equals(snapshot, sentEntities.get(entity.getId()))) {
                sentEntities.put(entity.getId(), snapshot);
                connection.send(new FriendlyByteBuf(snapshot));
            }
        }
        for (Integer id : new ArrayList<>(sentEntities.keySet())) {
            if (!present.contains(id)) {
                sentEntities.remove(id);
                connection.send(frame(Connection.REMOVE_ENTITY).writeVarInt(id));
            }
        }
    }

    private static FriendlyByteBuf describe(Entity entity) {
        String kind = entity instanceof Player ? "player" : entity instanceof AutomobileEntity ? "automobile" : "entity";
        PlayerTeam team = entity.getTeam();
        FriendlyByteBuf out = frame(Connection.ENTITY).writeVarInt(entity.getId()).writeUUID(entity.getUUID())
                .writeUtf(kind, 32).writeUtf(entity.getScoreboardName(), 256)
                .writeDouble(entity.position().x).writeDouble(entity.position().y).writeDouble(entity.position().z);
        LivingEntity living = entity instanceof LivingEntity l ? l : null;
        out.writeUtf(itemId(living == null ? null : living.getMainHandItem().getItem()), 256);
        out.writeUtf(itemId(living == null ? null : living.getOffhandItem().getItem()), 256);
        out.writeUtf(team == null ? "" : team.getName(), 256);
        List<Entity> passengers = entity.getPassengers();
        out.writeVarInt(passengers.size());
        passengers.forEach(passenger -> out.writeVarInt(passenger.getId()));
        return out;
    }

    private static String itemId(net.minecraft.world.item.Item item) {
        return item == null ? "minecraft:air" : String.valueOf(BuiltInRegistries.ITEM.getKey(item));
    }

    private static FriendlyByteBuf frame(int kind) {
        return new FriendlyByteBuf().writeVarInt(kind);
    }
}
