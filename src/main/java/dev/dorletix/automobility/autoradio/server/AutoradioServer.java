package dev.dorletix.automobility.autoradio.server;

import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlockEntity;
import dev.dorletix.automobility.autoradio.network.RadioEmitterControlPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackDownloadRequestPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRequestPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdatePayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateV2Payload;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the server runtime to the game: one runtime per running server, created when it has
 * started and closed when it stops. Every hook is a no-op while no runtime runs, including on the
 * client side of a block.
 */
public final class AutoradioServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("automobility_autoradio/server");
    /** Keyed by server, so a second server in the same process (tests, single-player) gets its own. */
    private static final Map<MinecraftServer, AutoradioServerRuntime> RUNTIMES = new ConcurrentHashMap<>();

    private AutoradioServer() {
    }

    /** Called once from the main entrypoint; receivers run on the server thread. */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(AutoradioServer::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            AutoradioServerRuntime runtime = RUNTIMES.remove(server);
            if (runtime != null) runtime.close();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> with(server, AutoradioServerRuntime::tick));
        ServerPlayNetworking.registerGlobalReceiver(RadioEmitterControlPayload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.handleControl(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SharedTrackChunkPayload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.handleUploadChunk(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SharedTrackDownloadRequestPayload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.handleDownloadRequest(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerSettingsRequestPayload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.openSpeakerSettings(
                        context.player(), BlockPos.of(payload.blockPosition()), true)));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerSettingsUpdatePayload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.handleLegacySpeakerSettings(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerSettingsUpdateV2Payload.TYPE, (payload, context) ->
                with(context.server(), runtime -> runtime.handleSpeakerSettingsV2(context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                with(server, runtime -> runtime.playerDisconnected(handler.player.getUUID())));
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, level) -> {
            if (blockEntity instanceof BluetoothSpeakerBlockEntity speaker) {
                with(level.getServer(), runtime -> runtime.speakerLoaded(level, speaker));
            }
        });
    }

    /** A use of the speaker block: a snapshot, or the dashboard when openNow. */
    public static void openSpeakerSettings(Player player, BlockPos position, boolean openNow) {
        if (player instanceof ServerPlayer serverPlayer) {
            with(serverPlayer.level().getServer(),
                    runtime -> runtime.openSpeakerSettings(serverPlayer, position, openNow));
        }
    }

    public static void speakerRemoved(Level level, BlockPos position) {
        if (level instanceof ServerLevel serverLevel) {
            with(serverLevel.getServer(), runtime -> runtime.speakerRemoved(serverLevel, position));
        }
    }

    public static void speakerDisabled(Level level, BlockPos position) {
        if (level instanceof ServerLevel serverLevel) {
            with(serverLevel.getServer(), runtime -> runtime.speakerDisabled(serverLevel, position));
        }
    }

    /**
     * A config or cache that cannot be used leaves the radio sync off for this server instead of
     * falling back to defaults that may share more than the admin chose.
     */
    private static void start(MinecraftServer server) {
        Path configRoot = FabricLoader.getInstance().getConfigDir().resolve("automobility_autoradio");
        AutoradioServerRuntime runtime;
        try {
            runtime = new AutoradioServerRuntime(server, configRoot.resolve("server-shared-cache"),
                    AutoradioServerConfig.load(configRoot), LOGGER);
        } catch (IOException failure) {
            LOGGER.error("Shared radio is off on this server: {}", failure.getMessage());
            return;
        }
        RUNTIMES.put(server, runtime);
        try {
            // Nothing is in flight yet, so every partial is left over from an earlier run.
            runtime.cacheCleanup(Instant.now());
        } catch (IOException failure) {
            LOGGER.warn("Could not remove stale shared-radio partial files: {}", failure.getMessage());
        }
    }

    private static void with(MinecraftServer server, Consumer<AutoradioServerRuntime> action) {
        AutoradioServerRuntime runtime = server == null ? null : RUNTIMES.get(server);
        if (runtime != null) action.accept(runtime);
    }
}
