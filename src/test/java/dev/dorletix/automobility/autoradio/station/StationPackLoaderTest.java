/*
 * Builds a mods directory of unpacked mod folders, each holding a fabric.mod.json and, where
 * given, station and track catalogs under its assets. StationPackLoader.loadInstalled then runs in
 * an isolated class loader, and its result is read back through reflective accessor calls. The
 * test expects the consistent packs with their stations in a fixed order and one diagnostic per
 * broken pack, while a mod with no pack metadata is passed over silently.
 */
package dev.dorletix.automobility.autoradio.station;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationPackLoaderTest {
    private static final String OFFICIAL = StationPackMigrationPolicy.OFFICIAL_STATIONS_MOD_ID;

    @Test
    void acceptsConsistentPacksInOrderAndReportsTheRest(@TempDir Path gameDir) throws Exception {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        // The valid a_pack and the official pack are the two accepted.
        pack(mods, "a_pack", stations("alpha"), tracks("alpha:alpha_track_1"));
        pack(mods, OFFICIAL, stations("zeta"), tracks("zeta:zeta_track_1"));
        // b_clash reuses the station id alpha from a_pack.
        pack(mods, "b_clash", stations("alpha"), tracks("alpha:other_track_1"));
        // The tracks are listed in the opposite order to the stations.
        pack(mods, "c_order", stations("c_one", "c_two"), tracks("c_two:ctwo_track_1", "c_one:cone_track_1"));
        pack(mods, "d_custom", stations("custom"), tracks());
        pack(mods, "e_missing", stations("eps"), null);
        pack(mods, "f_dir", stations("phi"), null);
        // tracks.json is created as a directory, so it exists but is not a regular file.
        Files.createDirectories(mods.resolve("f_dir/assets/f_dir/tracks.json"));
        pack(mods, "g_schema", "{'schemaVersion':2,'stations':[]}", tracks());
        // The track id alpha_track_1 is already taken by a_pack's station.
        pack(mods, "h_dup_track", stations("eta"), tracks("eta:alpha_track_1"));
        // The metadata value is a JSON string, not an object.
        write(mods.resolve("i_not_object"), "i_not_object", "'assets/i/s.json'");
        // j_plain has no pack metadata, so it must not appear in the results at all.
        write(mods.resolve("j_plain"), "j_plain", null);

        Object installed = loadInstalled(gameDir);

        assertEquals(List.of(OFFICIAL, "a_pack"), call(installed, "packModIds"));
        // The official pack's stations come first, then a_pack's, with custom last.
        assertEquals(List.of("zeta", "alpha", "custom"),
                ((List<?>) call(call(installed, "stations"), "stations")).stream().map(s -> call(s, "id")).toList());
        assertEquals(List.of(
                "b_clash: duplicate station id: alpha",
                "c_order: station and track order do not match",
                "d_custom: content packs cannot replace the Custom station",
                "e_missing: missing station pack resource assets/e_missing/tracks.json",
                "f_dir: station pack resource is not a regular file assets/f_dir/tracks.json",
                "g_schema: unsupported station catalog schema",
                "h_dup_track: duplicate cross-station track id: alpha_track_1",
                "i_not_object: station pack metadata must be an object"),
                ((List<?>) call(installed, "diagnostics")).stream().map(d -> call(d, "modId") + ": " + call(d, "message")).toList());
    }

    // FabricLoader fixes its game dir once per JVM, so this runs on fresh copies of the classes.
    private static Object loadInstalled(Path gameDir) throws Exception {
        // The class path holds only the code locations of the loader and Gson, with the platform
        // loader as parent, so the classes are fresh copies.
        URL[] urls = {location(StationPackLoader.class), location(Gson.class)};
        try (URLClassLoader isolated = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            isolated.loadClass(FabricLoader.class.getName()).getMethod("setGameDir", Path.class).invoke(null, gameDir);
            // The result is an instance of the isolated classes and cannot be cast to this test's
            // types, hence the reflective call helper.
            return isolated.loadClass(StationPackLoader.class.getName()).getMethod("loadInstalled").invoke(null);
        }
    }

    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Calls a no-argument accessor by name and turns a reflection failure into an AssertionError
     * that keeps the cause.
     */
    private static Object call(Object target, String accessor) {
        try {
            return target.getClass().getMethod(accessor).invoke(target);
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    /**
     * The metadata always points to stations.json and tracks.json under assets/<id>. A null tracks
     * leaves that file out, to test a missing resource.
     */
    private static void pack(Path mods, String id, String stations, String tracks) throws Exception {
        Path assets = Files.createDirectories(mods.resolve(id).resolve("assets").resolve(id));
        write(mods.resolve(id), id, "{'stationCatalog':'assets/" + id + "/stations.json','trackCatalog':'assets/" + id + "/tracks.json'}");
        Files.writeString(assets.resolve("stations.json"), stations.replace('\'', '"'));
        if (tracks != null) {
            Files.writeString(assets.resolve("tracks.json"), tracks.replace('\'', '"'));
        }
    }

    /**
     * A null packValue writes a bare fabric.mod.json with no custom block; otherwise the value
     * goes under METADATA_KEY.
     */
    private static void write(Path root, String id, String packValue) throws Exception {
        String custom = packValue == null ? "" : ",'custom':{'" + StationPackDescriptor.METADATA_KEY + "':" + packValue + "}";
        Files.writeString(Files.createDirectories(root).resolve("fabric.mod.json"), ("{'id':'" + id + "'" + custom + "}").replace('\'', '"'));
    }

    /**
     * The id custom gets CUSTOM_FOLDER with target 0, and every other id gets BUNDLED with target
     * 10, matching the station rules.
     */
    private static String stations(String... ids) {
        return "{'schemaVersion':1,'stations':[" + Arrays.stream(ids).map(id -> "{'id':'" + id + "','displayName':'" + id
                + "','genreTranslationKey':'g','accentRgb':'ff0000','logo':'a:b','source':'"
                + (id.equals("custom") ? "CUSTOM_FOLDER','releaseTrackTarget':0}" : "BUNDLED','releaseTrackTarget':10}"))
                .collect(Collectors.joining(",")) + "]}";
    }

    /** Entries "station:track", one track each. */
    private static String tracks(String... entries) {
        // Each track gets audio "a:radio/<track>.ogg", 60 seconds and credit_1. Unique track ids
        // therefore give unique audio paths.
        return "{'schemaVersion':1,'stations':[" + Arrays.stream(entries).map(entry -> entry.split(":")).map(pair ->
                "{'stationId':'" + pair[0] + "','tracks':[{'id':'" + pair[1] + "','title':'T','artist':'A','audio':'a:radio/"
                        + pair[1] + ".ogg','durationSeconds':60,'creditId':'credit_1'}]}").collect(Collectors.joining(",")) + "]}";
    }
}
