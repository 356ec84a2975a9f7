package dev.dorletix.automobility.autoradio.runtime;

import dev.dorletix.automobility.autoradio.audio.AutoradioAudioStreams;
import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.custom.CustomStationLibrary;
import dev.dorletix.automobility.autoradio.custom.CustomStationSettings;
import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot;
import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.station.BundledTrackDefinition;
import dev.dorletix.automobility.autoradio.station.InstalledStationPacks;
import dev.dorletix.automobility.autoradio.station.StationDefinition;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The stations the radio can play: the installed packs' stations plus the Custom station.
 * Read every tick, so the list is rebuilt only when the custom library publishes a new snapshot.
 */
public final class RuntimeRadioLibrary {
    private final List<StationDefinition> definitions;
    /** Bundled stations never change at run time, so they are built once, in catalog order. */
    private final List<RadioStation> bundled;
    private final CustomStationLibrary customLibrary;
    private volatile Built built;

    public RuntimeRadioLibrary(InstalledStationPacks packs, CustomStationLibrary customLibrary) {
        Objects.requireNonNull(packs, "packs");
        this.customLibrary = Objects.requireNonNull(customLibrary, "customLibrary");
        definitions = packs.stations().stations();
        List<RadioStation> stations = new ArrayList<>();
        for (StationDefinition definition : definitions) {
            if (definition.editable()) {
                continue;
            }
            List<RadioTrack> tracks = new ArrayList<>();
            for (BundledTrackDefinition track : packs.tracks().station(definition.id()).tracks()) {
                tracks.add(new RadioTrack(track.id(), track.title(), track.artist(), track.durationSeconds(),
                        bundledAudio(Identifier.parse(track.audio()))));
            }
            stations.add(station(definition, definition.displayName(), definition.accentRgb(),
                    RadioStation.Source.BUNDLED, RadioStation.PlaybackMode.SHUFFLE, tracks));
        }
        bundled = List.copyOf(stations);
    }

    public RadioLibrarySnapshot snapshot() {
        CustomStationSnapshot custom = customLibrary.snapshot();
        Built current = built;
        // Identity, not equality: the custom library makes a new object for every change.
        if (current == null || current.custom() != custom) {
            current = new Built(custom, build(custom));
            built = current;
        }
        return current.snapshot();
    }

    /** Keeps catalog order, which StationCatalog.merge ends with the Custom station. */
    private RadioLibrarySnapshot build(CustomStationSnapshot custom) {
        List<RadioStation> stations = new ArrayList<>();
        int next = 0;
        for (StationDefinition definition : definitions) {
            if (!definition.editable()) {
                stations.add(bundled.get(next++));
                continue;
            }
            CustomStationSettings settings = custom.settings();
            List<RadioTrack> tracks = new ArrayList<>();
            for (CustomTrack track : custom.tracks()) {
                // The file name is unique within the folder, so it serves as the track id; the
                // duration stays unknown until the file is decoded.
                tracks.add(new RadioTrack(track.path().getFileName().toString(), track.title(), track.artist(),
                        0.0, () -> AutoradioAudioStreams.open(track), track));
            }
            stations.add(station(definition, settings.displayName(), settings.accentRgb(), RadioStation.Source.CUSTOM,
                    RadioStation.PlaybackMode.valueOf(settings.playbackMode().name()), tracks));
        }
        return new RadioLibrarySnapshot(stations);
    }

    private static RadioStation station(StationDefinition definition, String displayName, String accentRgb,
                                        RadioStation.Source source, RadioStation.PlaybackMode playbackMode,
                                        List<RadioTrack> tracks) {
        return new RadioStation(definition.id(), displayName, definition.genreTranslationKey(),
                0xFF000000 | Integer.parseInt(accentRgb, 16), Identifier.parse(definition.logo()), source, playbackMode,
                tracks);
    }

    /** Opens on the decoder thread, through whichever resource packs are loaded at that time. */
    private static RadioAudioOutput.StreamSupplier bundledAudio(Identifier audio) {
        return () -> AutoradioAudioStreams.openOgg(Minecraft.getInstance().getResourceManager().getResource(audio)
                .orElseThrow(() -> new FileNotFoundException("missing bundled audio " + audio))
                .open());
    }

    private record Built(CustomStationSnapshot custom, RadioLibrarySnapshot snapshot) {
    }
}
