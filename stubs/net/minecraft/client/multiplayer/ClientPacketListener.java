// Stand-in for Minecraft's ClientPacketListener: the client's connection; tick() applies what arrived on the client
// thread. connect() only sends the hello: a later tick() takes the welcome, sets client.level/player and fires JOIN.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the game's listener, which handles decoded vanilla packets, this one reads frames whose
 * leading varint picks the kind, and it serves as the mod's PacketSender itself.
 */
public class ClientPacketListener implements PacketSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("host");

    private final Minecraft client;
    private final Connection connection;
    private final String name;
    private Set<Identifier> serverReceivers = Set.of();
    private boolean joined;
    private boolean disconnected;

    private ClientPacketListener(Minecraft client, Connection connection, String name) {
        this.client = client;
        this.connection = connection;
        this.name = name;
    }

    /** The hello carries the name and this side's receiver ids. */
    public static ClientPacketListener connect(Minecraft client, String host, int port, String name) {
        Connection connection;
        try {
            connection = Connection.connect(host, port);
        } catch (IOException failure) {
            throw new UncheckedIOException("cannot connect to " + host + ":" + port, failure);
        }
        Set<Identifier> receivers = ClientPlayNetworking.receiverIds();
        connection.send(Connection.writeIds(new FriendlyByteBuf().writeVarInt(Connection.HELLO).writeUtf(name, 16), receivers));
        return new ClientPacketListener(client, connection, name);
    }

    public boolean isConnected() {
        return !disconnected;
    }

    public boolean canReceive(Identifier id) {
        return serverReceivers.contains(id);
    }

    /** Encodes now, so a codec fault throws at the caller. */
    @Override
    public void sendPacket(CustomPacketPayload payload) {
        connection.send(PayloadTypeRegistry.serverboundPlay().frame(payload));
    }

    /** A world line (move, hold, place, ...), applied by the server as this player. */
    public void sendAction(String line) {
        connection.send(new FriendlyByteBuf().writeVarInt(Connection.ACTION).writeUtf(line, 32767));
    }

    public void tick() {
        if (disconnected) {
            return;
        }
        for (FriendlyByteBuf frame : connection.receive()) {
            try {
                handle(frame.readVarInt(), frame);
            } catch (RuntimeException failure) {
                LOGGER.error("[client] bad message from the server", failure);
            }
        }
        if (!connection.isConnected()) {
            disconnect();
        }
    }

    /** Fires DISCONNECT (once joined); client.level and client.player become null. */
    public void disconnect() {
        if (disconnected) {
            return;
        }
        disconnected = true;
        connection.close();
        if (joined) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, client);
        }
        client.level = null;
        client.player = null;
    }

    private void handle(int kind, FriendlyByteBuf in) {
        if (kind == Connection.HELLO) {
            welcome(in);
            return;
        }
        ClientLevel level = client.level;
        if (!joined || level == null) {
            return;
        }
        switch (kind) {
            case Connection.PAYLOAD -> receivePayload(in);
            case Connection.TIME -> level.setGameTime(in.readVarLong());
            case Connection.BLOCK -> level.setBlock(BlockPos.of(in.readLong()), parseState(in.readUtf(32767)), 3);
            case Connection.BLOCK_ENTITY -> {
                BlockEntity blockEntity = level.getBlockEntity(BlockPos.of(in.readLong()));
                if (blockEntity != null) {
                    blockEntity.loadCustomOnly(in.readNbt());
                }
            }
            case Connection.ENTITY -> updateEntity(level, in);
            case Connection.REMOVE_ENTITY -> {
                Entity entity = level.getEntity(in.readVarInt());
                if (entity != null) {
                    level.removeEntity(entity);
                }
            }
            case Connection.DIMENSION -> changeDimension(in.readUtf(256));
            case Connection.OVERLAY -> client.player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(in.readUtf(32767)));
            case Connection.REPLY -> client.print(in.readUtf(32767));
            default -> LOGGER.warn("[client] unknown message kind {}", kind);
        }
    }

    private void welcome(FriendlyByteBuf in) {
        int id = in.readVarInt();
        UUID uuid = in.readUUID();
        ClientLevel level = new ClientLevel(dimension(in.readUtf(256)));
        serverReceivers = Connection.readIds(in);
        LocalPlayer player = new LocalPlayer(client, level, new GameProfile(uuid, name));
        player.setId(id);
        level.addFreshEntity(player);
        client.level = level;
        client.player = player;
        joined = true;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, client);
    }

    private void receivePayload(FriendlyByteBuf in) {
        CustomPacketPayload payload;
        try {
            payload = PayloadTypeRegistry.clientboundPlay().read(in);
        } catch (RuntimeException failure) {
            LOGGER.warn("[client] rejected payload: {}", failure.toString());
            return;
        }
        if (!ClientPlayNetworking.receive(payload, client)) {
            LOGGER.warn("[client] no receiver for payload {}", payload.type().id());
        }
    }

    private void updateEntity(ClientLevel level, FriendlyByteBuf in) {
        int id = in.readVarInt();
        UUID uuid = in.readUUID();
        String kind = in.readUtf(32);
        String entityName = in.readUtf(256);
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        ItemStack mainHand = stack(in.readUtf(256));
        ItemStack offHand = stack(in.readUtf(256));
        String team = in.readUtf(256);
        List<Integer> passengers = new ArrayList<>();
        for (int count = in.readVarInt(); count > 0; count--) {
            passengers.add(in.readVarInt());
        }
        Entity entity = level.getEntity(id);
        if (entity == null) {
            // Only players and automobiles get their own class here; any other kind becomes a
            // plain Entity, where the game builds the entity type that the spawn packet names.
            entity = switch (kind) {
                case "player" -> new Player(level, new GameProfile(uuid, entityName));
                case "automobile" -> new AutomobileEntity(level);
                default -> new Entity(level);
            };
            entity.setId(id);
            entity.setUUID(uuid);
            level.addFreshEntity(entity);
        }
        entity.setPos(x, y, z);
        if (entity instanceof LivingEntity living) {
            living.setItemInHand(InteractionHand.MAIN_HAND, mainHand);
            living.setItemInHand(InteractionHand.OFF_HAND, offHand);
        }
        Scoreboard scoreboard = level.getScoreboard();
        if (team.isEmpty()) {
            scoreboard.removePlayerFromTeam(entity.getScoreboardName());
        } else {
            scoreboard.addPlayerToTeam(entity.getScoreboardName(), scoreboard.getOrCreatePlayerTeam(team));
        }
        // Riders are rebuilt in the server's order, so the first one drives here too.
        entity.ejectPassengers();
        for (int passengerId : passengers) {
            Entity passenger = level.getEntity(passengerId);
            if (passenger != null) {
                passenger.startRiding(entity);
            }
        }
    }

    private void changeDimension(String id) {
        ClientLevel level = new ClientLevel(dimension(id));
        LocalPlayer player = client.player;
        client.level.removeEntity(player);
        level.addFreshEntity(player);
        client.level = level;
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    private static ItemStack stack(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Reads "ns:id[name=value,...]"; an unknown block becomes air. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(bracket < 0 ? text : text.substring(0, bracket)));
        if (block == null) {
            LOGGER.warn("[client] unknown block {}", text);
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                for (Property<?> property : block.getStateDefinition().getProperties()) {
                    if (property.getName().equals(parts[0])) {
                        Comparable value = property.getValue(parts[1]).orElseThrow();
                        state = state.setValue((Property) property, value);
                    }
                }
            }
        }
        return state;
    }
}
