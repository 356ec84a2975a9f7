/*
 * Builds the installed station set from Fabric mods whose metadata declares a station-pack
 * descriptor, reading each pack's station catalog and track catalog from the mod's own resources.
 * Candidates are processed in a fixed order, with the official pack first and the rest sorted by
 * mod id, so the same mods always give the same result. A pack is kept only if merging it with the
 * packs already kept and the core catalog still pairs every non-editable station with its track
 * entry in the same order. A pack that fails to read or to pass that check becomes a diagnostic
 * holding its deepest cause's message, and loading goes on.
 */
package dev.dorletix.automobility.autoradio.station;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Loads only station-pack mods present in the current Fabric runtime. */
public final class StationPackLoader {
    private StationPackLoader() {
    }

    public static InstalledStationPacks loadInstalled() {
        List<StationCatalog> stationCatalogs = new ArrayList<>();
        List<BundledTrackCatalog> trackCatalogs = new ArrayList<>();
        List<String> packIds = new ArrayList<>();
        List<InstalledStationPacks.Diagnostic> diagnostics = new ArrayList<>();

        // Loaded outside the per-pack try, so a failure here is not turned into a diagnostic and
        // ends the whole load.
        StationCatalog coreCatalog = BuiltInStationCatalog.loadRequired();
        List<ModContainer> candidates = FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> mod.getMetadata().containsCustomValue(StationPackDescriptor.METADATA_KEY))
                .sorted((left, right) -> comparePackIds(left.getMetadata().getId(), right.getMetadata().getId()))
                .toList();

        // Each pack is accepted only if it stays consistent with the packs accepted
        // so far and the core set. Invalid packs become diagnostics instead of
        // failing the whole load.
        for (ModContainer container : candidates) {
            String modId = container.getMetadata().getId();
            try {
                LoadedPack loaded = readPack(container);
                InstalledStationPacks.Diagnostic diagnostic = addValidatedPack(
                        modId,
                        loaded.stations(),
                        loaded.tracks(),
                        stationCatalogs,
                        trackCatalogs,
                        packIds,
                        coreCatalog);
                if (diagnostic != null) {
                    diagnostics.add(diagnostic);
                }
            } catch (IOException | RuntimeException failure) {
                diagnostics.add(new InstalledStationPacks.Diagnostic(modId, rootMessage(failure)));
            }
        }

        // The core catalog goes last, the same position validatePackSet gives it, so the final
        // merge matches what each pack was checked against.
        stationCatalogs.add(coreCatalog);
        StationCatalog stations = StationCatalog.merge(stationCatalogs);
        BundledTrackCatalog tracks = BundledTrackCatalog.merge(trackCatalogs);
        // This repeats the alignment check on the final merged catalogs and throws
        // IllegalStateException if they differ.
        assertCatalogsAlign(stations, tracks);

        return new InstalledStationPacks(stations, tracks, packIds, diagnostics);
    }


    /**
     * The official pack id sorts before any other id, and other pairs use String order. For
     * example, comparing the official id with "a_pack" gives -1, while "b_pack" against "a_pack"
     * gives a positive value.
     */
    static int comparePackIds(String left, String right) {
        boolean leftOfficial = StationPackMigrationPolicy.OFFICIAL_STATIONS_MOD_ID.equals(left);
        boolean rightOfficial = StationPackMigrationPolicy.OFFICIAL_STATIONS_MOD_ID.equals(right);
        if (leftOfficial != rightOfficial) {
            return leftOfficial ? -1 : 1;
        }
        return left.compareTo(right);
    }

    /**
     * Returns null when the pack is kept and the three result lists have each grown by one entry.
     * Otherwise it returns a diagnostic and leaves the lists unchanged. Only RuntimeException is
     * caught here.
     */
    static InstalledStationPacks.Diagnostic addValidatedPack(
            String modId,
            StationCatalog stations,
            BundledTrackCatalog tracks,
            List<StationCatalog> stationCatalogs,
            List<BundledTrackCatalog> trackCatalogs,
            List<String> packIds,
            StationCatalog coreCatalog) {
        try {
            // The check runs on copies so that a rejected pack never reaches the shared lists.
            List<StationCatalog> candidateStations = new ArrayList<>(stationCatalogs);
            candidateStations.add(stations);
            List<BundledTrackCatalog> candidateTracks = new ArrayList<>(trackCatalogs);
            candidateTracks.add(tracks);
            validatePackSet(candidateStations, candidateTracks, coreCatalog);

            // These three adds happen together so that index i of each list refers to the same
            // pack.
            stationCatalogs.add(stations);
            trackCatalogs.add(tracks);
            packIds.add(modId);
            return null;
        } catch (RuntimeException failure) {
            return new InstalledStationPacks.Diagnostic(modId, rootMessage(failure));
        }
    }

    private static void loadPack(
            ModContainer container,
            List<StationCatalog> stationCatalogs,
            List<BundledTrackCatalog> trackCatalogs,
            List<String> packIds) {
        String modId = container.getMetadata().getId();
        try {
            LoadedPack loaded = readPack(container);
            stationCatalogs.add(loaded.stations());
            trackCatalogs.add(loaded.tracks());
            packIds.add(modId);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("invalid Autoradio station pack " + modId, failure);
        }
    }

    private static LoadedPack readPack(ModContainer container) throws IOException {
        StationPackDescriptor descriptor = StationPackDescriptor.decode(
                container.getMetadata().getCustomValue(StationPackDescriptor.METADATA_KEY));
        StationCatalog stations;
        BundledTrackCatalog tracks;
        // Try-with-resources closes both streams. If the track resource is missing, the already
        // opened station stream is still closed before the IOException propagates.
        try (InputStream stationInput = openRequired(container, descriptor.stationCatalogPath());
             InputStream trackInput = openRequired(container, descriptor.trackCatalogPath())) {
            stations = BuiltInStationCatalog.load(stationInput);
            tracks = BundledTrackCatalog.load(trackInput);
        }
        // Editable stations are reserved for the core Custom station, so a pack that defines any
        // editable station is rejected.
        if (stations.stations().stream().anyMatch(StationDefinition::editable)) {
            throw new IllegalArgumentException("content packs cannot replace the Custom station");
        }

        List<String> stationIds = stations.stations().stream()
                .map(StationDefinition::id)
                .toList();
        List<String> trackIds = tracks.stations().stream()
                .map(BundledStationTracks::stationId)
                .toList();
        // The ids must match position by position. For example, stations [a, b] with tracks [b, a]
        // are rejected even though they hold the same set.
        if (!stationIds.equals(trackIds)) {
            throw new IllegalArgumentException("station and track order do not match");
        }
        return new LoadedPack(stations, tracks);
    }

    private static void assertCatalogsAlign(StationCatalog stations, BundledTrackCatalog tracks) {
        // Editable stations are left out because the track catalogs hold no entry for them.
        List<String> bundledIds = stations.stations().stream()
                .filter(station -> !station.editable())
                .map(StationDefinition::id)
                .toList();
        List<String> trackStationIds = tracks.stations().stream()
                .map(BundledStationTracks::stationId)
                .toList();
        if (!bundledIds.equals(trackStationIds)) {
            throw new IllegalStateException("installed station definitions and track catalogs do not match");
        }
    }

    /**
     * Throws IllegalStateException if the merged packs plus core would not align. addValidatedPack
     * relies on this to decide whether a pack is kept.
     */
    static void validatePackSet(
            List<StationCatalog> stationPacks,
            List<BundledTrackCatalog> trackPacks,
            StationCatalog coreCatalog) {
        List<StationCatalog> withCore = new ArrayList<>(stationPacks);
        withCore.add(coreCatalog);
        assertCatalogsAlign(StationCatalog.merge(withCore), BundledTrackCatalog.merge(trackPacks));
    }

    /**
     * Walks getCause to the innermost throwable. A null or blank message falls back to its simple
     * class name, so a message-less NullPointerException yields "NullPointerException".
     */
    private static String rootMessage(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message != null && !message.isBlank() ? message : current.getClass().getSimpleName();
    }

    /**
     * Both a missing path and a path that is not a regular file, such as a directory, raise
     * IOException. The caller owns and closes the returned stream.
     */
    private static InputStream openRequired(ModContainer container, String relativePath)
            throws IOException {
        Path path = container.findPath(relativePath)
                .orElseThrow(() -> new IOException("missing station pack resource " + relativePath));
        if (!Files.isRegularFile(path)) {
            throw new IOException("station pack resource is not a regular file " + relativePath);
        }
        return Files.newInputStream(path);
    }

    /**
     * Holds a pack's two catalogs, already checked to list the same station ids in the same order.
     */
    private record LoadedPack(StationCatalog stations, BundledTrackCatalog tracks) {
    }
}
