/*
 * Builds the client side of the radio once at startup and hands it to other client code through
 * static getters, which return null until then. It loads preferences and station packs, then
 * builds the local controller, the publisher that reports its playback to the server, the
 * shared-track download and upload paths, and the remote-radio manager. Each client tick drives
 * these parts in a fixed order, starting with the host tracker's choice of emitter. On client stop
 * every closeable part is closed in turn, and a failure in one is only logged, so the rest still
 * close.
 */
package dev.dorletix.automobility.autoradio;

import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.client.AutoradioClientNetworking;
import dev.dorletix.automobility.autoradio.client.ClientRadioHostTracker;
import dev.dorletix.automobility.autoradio.client.ClientRadioPlaybackPublisher;
import dev.dorletix.automobility.autoradio.client.ClientRadioPreferences;
import dev.dorletix.automobility.autoradio.client.ClientRemoteRadioManager;
import dev.dorletix.automobility.autoradio.client.ClientSharedTrackDownloader;
import dev.dorletix.automobility.autoradio.client.ClientSharedTrackRegistry;
import dev.dorletix.automobility.autoradio.client.ClientSharedTrackUploader;
import dev.dorletix.automobility.autoradio.client.RadioHudRenderer;
import dev.dorletix.automobility.autoradio.client.RadioKeyBindings;
import dev.dorletix.automobility.autoradio.client.SharedAudioConsentManager;
import dev.dorletix.automobility.autoradio.client.SpeakerRgbBlockEntityRenderer;
import dev.dorletix.automobility.autoradio.client.model.PlayingSpeakerItemModel;
import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.custom.CustomStationLibrary;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.runtime.RadioController;
import dev.dorletix.automobility.autoradio.runtime.RuntimeRadioLibrary;
import dev.dorletix.automobility.autoradio.station.InstalledStationPacks;
import dev.dorletix.automobility.autoradio.station.StationPackLoader;
import dev.dorletix.automobility.autoradio.station.StationPackMigrationPolicy;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entrypoint: builds the local radio, the shared-radio parts and their wiring once, and
 * hands them to the client code through the static getters.
 */
public final class AutomobilityAutoradioClient implements ClientModInitializer {
    /**
     * Also handed to the publisher, consent manager, downloader and uploader, so their warnings
     * share this logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("automobility_autoradio/client");

    /**
     * Each field is assigned exactly once in onInitializeClient and stays null before it runs.
     */
    private static ClientRadioHostTracker radioHosts;
    private static RadioController radioController;
    private static ClientRemoteRadioManager remoteRadios;
    private static ClientRadioPreferences radioPreferences;
    private static CustomStationLibrary customLibrary;
    private static SharedAudioConsentManager sharedAudioConsent;
    private static RadioAudioOutput audioOutput;

    public static ClientRadioHostTracker radioHosts() {
        return radioHosts;
    }

    public static RadioController radioController() {
        return radioController;
    }

    public static ClientRemoteRadioManager remoteRadios() {
        return remoteRadios;
    }

    public static ClientRadioPreferences radioPreferences() {
        return radioPreferences;
    }

    public static CustomStationLibrary customLibrary() {
        return customLibrary;
    }

    public static SharedAudioConsentManager sharedAudioConsent() {
        return sharedAudioConsent;
    }

    public static RadioAudioOutput audioOutput() {
        return audioOutput;
    }

    @Override
    public void onInitializeClient() {
        // The parts are static; a second run would register every handler twice.
        if (radioController != null) return;
        Minecraft client = Minecraft.getInstance();
        // Preferences, the custom library, the consent manager and the downloader all take this
        // mod folder inside the game's config directory.
        Path configRoot = FabricLoader.getInstance().getConfigDir().resolve(AutomobilityAutoradio.MOD_ID);

        ClientRadioPreferences preferences = ClientRadioPreferences.load(configRoot);
        CustomStationLibrary custom = new CustomStationLibrary(configRoot);
        // One library, built from the installed packs plus the custom stations, is shared by the
        // controller and the remote manager, so both resolve stations the same way.
        RuntimeRadioLibrary library = new RuntimeRadioLibrary(loadStationPacks(), custom);
        RadioAudioOutput output = new RadioAudioOutput(client);
        // The publisher records each prepared Custom track here with its file path, and the
        // uploader is built over the same registry, so it can serve tracks the publisher
        // announced.
        ClientSharedTrackRegistry sharedTracks = new ClientSharedTrackRegistry();
        SharedAudioConsentManager consent = new SharedAudioConsentManager(configRoot, LOGGER);
        // The same publisher instance goes to the controller and to the remote manager.
        ClientRadioPlaybackPublisher publisher = new ClientRadioPlaybackPublisher(client, sharedTracks, LOGGER);
        RadioController controller = new RadioController(library, output, publisher);
        ClientRadioHostTracker hosts = new ClientRadioHostTracker(preferences);
        ClientSharedTrackDownloader downloader =
                new ClientSharedTrackDownloader(client, configRoot, LOGGER, sharedTracks, consent);
        ClientRemoteRadioManager remote =
                new ClientRemoteRadioManager(client, library, controller, publisher, downloader);
        // Set before the tick handler is registered, so any consent change found by consent.tick
        // already reaches the remote manager.
        consent.setPlaybackPermissionListener(remote::customConsentChanged);

        // Published before anything below can call back into the getters.
        radioPreferences = preferences;
        customLibrary = custom;
        audioOutput = output;
        sharedAudioConsent = consent;
        radioHosts = hosts;
        remoteRadios = remote;
        // Assigned last because the guard at the start of this method tests this field; once it is
        // set, a second run returns at once.
        radioController = controller;

        // The uploader is created by the networking registration itself, so this method only ticks
        // it and closes it.
        ClientSharedTrackUploader uploader = AutoradioClientNetworking.registerUploader(sharedTracks, LOGGER);
        AutoradioClientNetworking.registerReceiving(downloader, remote, consent, hosts, controller);
        RadioKeyBindings.register();
        RadioHudRenderer.register();
        PlayingSpeakerItemModel.register();
        BlockEntityRenderers.register(AutoradioContent.BLUETOOTH_SPEAKER_BLOCK_ENTITY,
                SpeakerRgbBlockEntityRenderer::new);

        // Order matters: the host tracker picks the emitter first, so the controller plays for the
        // current one; the remote manager then runs after the local controller in the same tick.
        ClientTickEvents.END_CLIENT_TICK.register(ticking -> {
            RadioEmitterAnchor emitter = hosts.current(ticking);
            // Volume and radius are the player's local settings for that emitter, read fresh every
            // tick, so a change takes effect on the next tick.
            controller.tick(ticking, emitter, hosts.localVolume(emitter), hosts.localRadius(emitter));
            remote.tick();
            downloader.tick();
            uploader.tick(ticking);
            consent.tick(ticking);
        });
        // Workers first, then the audio they feed.
        ClientLifecycleEvents.CLIENT_STOPPING.register(stopping -> closeAll(
                uploader, downloader, remote, consent, publisher, output, custom));
    }

    /**
     * A rejected pack only loses its stations; the diagnostics say why.
     */
    private static InstalledStationPacks loadStationPacks() {
        // Packs that failed are left out of the result and reported only as diagnostics, so
        // loading carries on with the rest.
        InstalledStationPacks packs = StationPackLoader.loadInstalled();
        for (InstalledStationPacks.Diagnostic diagnostic : packs.diagnostics()) {
            LOGGER.warn("Station pack {} was not loaded: {}", diagnostic.modId(), diagnostic.message());
        }
        // Every loaded mod is checked, not only accepted packs; a legacy build only draws a
        // warning and is not removed from the packs.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String modId = mod.getMetadata().getId();
            String version = mod.getMetadata().getVersion().getFriendlyString();
            if (StationPackMigrationPolicy.isLegacyOfficialPack(modId, version)) {
                LOGGER.warn("Station pack {} {} is a legacy preview build; replace it with a current release",
                        modId, version);
            }
        }
        return packs;
    }

    /**
     * Closes in the order the caller gives; only Exception is caught, so an Error from one close
     * still ends the loop.
     */
    private static void closeAll(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            try {
                resource.close();
            } catch (Exception failure) {
                LOGGER.warn("Could not close {} on client stop", resource.getClass().getSimpleName(), failure);
            }
        }
    }
}
