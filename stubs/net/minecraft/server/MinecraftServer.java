// Stand-in for Minecraft's MinecraftServer: levels, players and a tick loop serving clients on a loopback port.
// Tests: new MinecraftServer(gameDir, 0), start(), tick() by hand, getPort(), stop(), all on one thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("host");

    private final Path gameDir;
    private final int requestedPort;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Connection> pending = new ArrayList<>();
    private final List<ServerGamePacketListenerImpl> connections = new ArrayList<>();
    private ServerSocketChannel listener;
    private volatile Thread serverThread;
    private volatile boolean running;
    private int tickCount;

    public MinecraftServer(Path gameDir, int port) {
        this.gameDir = gameDir;
        this.requestedPort = port;
    }

    /** Loads the mods, runs the main entrypoints, makes the levels, listens, then fires SERVER_STARTED. */
    public void start() throws IOException {
        // The caller's thread becomes the server thread and must call tick() itself; the game's
        // server starts its own thread and loop.
        serverThread = Thread.currentThread();
        FabricLoader.setGameDir(gameDir);
        FabricLoader.getInstance().runMainEntrypoints();
        // Only the overworld and the nether are made; the game also has the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        listener = ServerSocketChannel.open();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        listener.configureBlocking(false);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public int getPort() {
        return listener.socket().getLocalPort();
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the program's loop to end (any thread); the loop then calls stop(). */
    public void halt() {
        running = false;
    }

    public void tick() {
        tickCount++;
        acceptConnections();
        for (ServerGamePacketListenerImpl handler : List.copyOf(connections)) {
            handler.handleIncoming();
        }
        dropClosedConnections();
        for (int queued = tasks.size(); queued > 0; queued--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (RuntimeException failure) {
                LOGGER.error("[server] task failed", failure);
            }
        }
        // Beyond raising each level's game time, this tick runs no level, entity or block updates
        // of its own, unlike the game's.
        for (ServerLevel level : levels.values()) {
            level.setGameTime(level.getGameTime() + 1);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        for (ServerGamePacketListenerImpl handler : List.copyOf(connections)) {
            handler.syncWorld();
        }
    }

    /** Fires SERVER_STOPPING, disconnects everyone (DISCONNECT each) and closes the port. */
    public void stop() {
        // Nothing is saved, where the game's stop also saves the players and levels.
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        connections.forEach(ServerGamePacketListenerImpl::disconnect);
        dropClosedConnections();
        pending.forEach(Connection::close);
        pending.clear();
        try {
            listener.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** Queues a task for the next tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of that dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    private void acceptConnections() {
        try {
            for (SocketChannel channel = listener.accept(); channel != null; channel = listener.accept()) {
                pending.add(new Connection(channel));
            }
        } catch (IOException failure) {
            LOGGER.warn("[server] accept failed: {}", failure.toString());
        }
        for (Connection connection : List.copyOf(pending)) {
            List<FriendlyByteBuf> frames = connection.receive();
            if (!frames.isEmpty()) {
                pending.remove(connection);
                login(connection, frames.get(0));
            } else if (!connection.isConnected()) {
                pending.remove(connection);
            }
        }
    }

    /** Hello: kind, name, then the client's receiver ids. Answered with the player's id, UUID, dimension and our ids. */
    private void login(Connection connection, FriendlyByteBuf hello) {
        String name;
        Set<Identifier> receivers;
        try {
            // One hello frame stands in for the game's handshake, login and configuration phases.
            if (hello.readVarInt() != Connection.HELLO) {
                throw new IllegalArgumentException("no hello");
            }
            name = hello.readUtf(16);
            // A name already in use refuses the newcomer, whereas the game disconnects the player
            // already logged in.
            if (!name.matches("[A-Za-z0-9_]{1,16}") || playerList.getPlayers().stream().anyMatch(p -> p.getScoreboardName().equals(name))) {
                throw new IllegalArgumentException("bad or duplicate name " + name);
            }
            receivers = Connection.readIds(hello);
        } catch (RuntimeException failure) {
            LOGGER.warn("[server] refused a connection: {}", failure.toString());
            connection.close();
            return;
        }
        ServerLevel level = overworld();
        // There is no authentication: every player gets the offline-mode UUID the game derives
        // from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(id, name));
        // Players appear at a fixed spot in the overworld instead of at the world spawn.
        player.setPos(0.5D, 0.0D, 0.5D);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(this, connection, player, receivers);
        player.connection = handler;
        playerList.add(player);
        level.addFreshEntity(player);
        connections.add(handler);
        FriendlyByteBuf welcome = new FriendlyByteBuf().writeVarInt(Connection.HELLO).writeVarInt(player.getId()).writeUUID(id)
                .writeUtf(level.dimension().identifier().toString(), 256);
        connection.send(Connection.writeIds(welcome, ServerPlayNetworking.receiverIds()));
        LOGGER.info("[server] {} joined as entity {}", name, player.getId());
    }

    private void dropClosedConnections() {
        for (ServerGamePacketListenerImpl handler : List.copyOf(connections)) {
            if (!handler.isConnected()) {
                connections.remove(handler);
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
                handler.player.level().removeEntity(handler.player);
                playerList.remove(handler.player);
                handler.player.connection = null;
                LOGGER.info("[server] {} left", handler.player.getScoreboardName());
            }
        }
    }
}
