package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.runtime.RadioController;

import net.minecraft.client.Minecraft;

/** Client radio control actions and availability checks. */
final class ClientRadioControls {
    private ClientRadioControls() {
    }

    /** Reassumes a remotely playing station before a local power action is applied. */
    static void prepare(Minecraft client) {
        RadioEmitterAnchor emitter = AutomobilityAutoradioClient.radioHosts().current(client);
        prepare(client, emitter);
    }

    /** Reassumes the selected remote station so the local power action applies to the audible station. */
    static void cycle(Minecraft client) {
        RadioEmitterAnchor emitter = AutomobilityAutoradioClient.radioHosts().current(client);
        // cycle still runs when there is no emitter or when prepare fails.
        prepare(client, emitter);
        AutomobilityAutoradioClient.radioController().cycle();
    }

    /** Skips to the next track when a current emitter exists. */
    static void next(Minecraft client) {
        RadioEmitterAnchor emitter = AutomobilityAutoradioClient.radioHosts().current(client);
        if (emitter == null) {
            return;
        }
        prepare(client, emitter);
        AutomobilityAutoradioClient.radioController().nextTrack();
    }

    /** A skip is possible when this client controls the emitter or can join its playing station. */
    static boolean canNext(Minecraft client, RadioEmitterAnchor emitter) {
        // Only the emitter currently resolved for this client can be skipped; any other anchor
        // returns false.
        if (emitter == null || !emitter.equals(AutomobilityAutoradioClient.radioHosts().current(client))) {
            return false;
        }
        RadioController controller = AutomobilityAutoradioClient.radioController();
        if (controller.controlsEmitter(emitter)) {
            return true;
        }

        RadioEmitterPlaybackState state = AutomobilityAutoradioClient.remoteRadios().playbackState(emitter);
        return state != null && state.playing() && controller.canPlayStation(state.stationId());
    }

    private static boolean prepare(Minecraft client, RadioEmitterAnchor emitter) {
        if (emitter == null) {
            return false;
        }

        RadioController controller = AutomobilityAutoradioClient.radioController();
        // A locally selected station already exists, so no remote station is adopted.
        if (controller.selectedStationId() != null) {
            return true;
        }

        RadioEmitterPlaybackState state = AutomobilityAutoradioClient.remoteRadios().playbackState(emitter);
        // Adopts the remote station and track only while that emitter is playing; returns false if
        // it is not playing or if prepareSharedStation refuses.
        return state != null
                && state.playing()
                && controller.prepareSharedStation(state.stationId(), state.trackId());
    }
}
