/*
 * Wires the client's packet receivers and connection events to the radio components passed in, and
 * each handler queues its work through the client's executor so it runs on the client thread.
 * Upload handling is registered apart from receiving, and each part has its own disconnect reset.
 * Speaker-settings packets first update the host tracker, then either update an open control
 * screen for the same speaker or open a new one. On join, the consent manager starts a session
 * knowing whether the server can take download requests. On disconnect, each receiving component
 * drops its per-server state.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackDownloadRequestPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRefreshPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateResultPayload;
import dev.dorletix.automobility.autoradio.runtime.RadioController;

import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;

/** Client-side Fabric packet registration and local network coordination. */
public final class AutoradioClientNetworking {
    private AutoradioClientNetworking() {
    }

    /** Registers client-side shared-track upload handling. */
    public static ClientSharedTrackUploader registerUploader(
            ClientSharedTrackRegistry sources,
            Logger logger
    ) {
        // Only sources is checked for null; logger is handed to the uploader unchecked.
        Objects.requireNonNull(sources, "sources");
        ClientSharedTrackUploader uploader = new ClientSharedTrackUploader(sources, logger);
        ClientPlayNetworking.registerGlobalReceiver(
                SharedTrackUploadRequestPayload.TYPE,
                (payload, context) -> context.client().execute(() -> uploader.acceptRequest(payload))
        );
        // Clears upload state so requests from one server do not carry over into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> uploader.reset());
        return uploader;
    }

    /**
     * Registers the server-to-client radio packets plus join and disconnect hooks; all five
     * collaborators must be non-null.
     */
    public static void registerReceiving(
            ClientSharedTrackDownloader downloader,
            ClientRemoteRadioManager remoteRadios,
            SharedAudioConsentManager consent,
            ClientRadioHostTracker hosts,
            RadioController controller
    ) {
        Objects.requireNonNull(downloader, "downloader");
        Objects.requireNonNull(remoteRadios, "remoteRadios");
        Objects.requireNonNull(consent, "consent");
        Objects.requireNonNull(hosts, "hosts");
        Objects.requireNonNull(controller, "controller");

        ClientPlayNetworking.registerGlobalReceiver(
                RadioEmitterStatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> remoteRadios.accept(payload.state()))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SharedTrackChunkPayload.TYPE,
                (payload, context) -> context.client().execute(() -> downloader.acceptChunk(payload))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SpeakerSettingsPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Minecraft client = context.client();
                    // The dimension is read before the tracker runs. With no level loaded,
                    // acceptSettings returns early on its own, and this handler then stops before
                    // touching any screen.
                    String dimensionId = currentDimensionId(client);
                    hosts.acceptSettings(client, payload);
                    if (dimensionId == null) {
                        return;
                    }
                    Screen currentScreen = MinecraftScreenCompat.screen(client);
                    // A control screen already showing this speaker takes the snapshot in place
                    // whatever openScreen says. Otherwise a screen opens only when the server
                    // asked for one and granted control; a denied snapshot leaves the current
                    // screen alone, since the tracker has already shown the access-denied message.
                    if (currentScreen instanceof SpeakerControlScreen screen
                            && screen.matchesSpeaker(dimensionId, payload.blockPosition())) {
                        screen.acceptSnapshot(payload);
                    } else if (payload.openScreen()) {
                        if (!payload.canControl()) {
                            return;
                        }
                        MinecraftScreenCompat.setScreen(
                                client,
                                new SpeakerControlScreen(payload, dimensionId, controller, hosts)
                        );
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SpeakerSettingsRefreshPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    SpeakerSettingsPayload snapshot = payload.snapshot();
                    Screen currentScreen = MinecraftScreenCompat.screen(context.client());
                    if (currentScreen instanceof SpeakerControlScreen screen
                            && screen.matchesSpeaker(payload.dimensionId(), snapshot.blockPosition())) {
                        // The tracker's copy is updated only when the open screen accepted the
                        // refresh, which keeps the screen and the tracker on the same settings.
                        if (screen.acceptRefresh(payload)) {
                            hosts.refreshSelectedSettings(payload.dimensionId(), snapshot);
                        }
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SpeakerSettingsUpdateResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = MinecraftScreenCompat.screen(context.client());
                    // Update results are dropped unless the control screen for that exact speaker
                    // and dimension is still open.
                    if (screen instanceof SpeakerControlScreen speakerScreen
                            && speakerScreen.matchesSpeaker(payload.dimensionId(), payload.blockPosition())) {
                        speakerScreen.acceptUpdateResult(payload);
                    }
                })
        );
        // canSend reports whether the server registered the download-request channel, so consent
        // knows if shared tracks are possible on this server.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                consent.beginServerSession(
                        client,
                        ClientPlayNetworking.canSend(SharedTrackDownloadRequestPayload.TYPE)
                )
        );
        // Clears every per-server component so no selection, remote radio, download or consent
        // state from this server reaches the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            controller.resetSession();
            hosts.clearPlaced();
            remoteRadios.reset();
            downloader.reset();
            consent.resetSession();
        });
    }

    private static String currentDimensionId(Minecraft client) {
        // Yields the dimension's identifier string, for example "minecraft:overworld", or null
        // when no level is loaded.
        return client.level == null ? null : client.level.dimension().identifier().toString();
    }
}
