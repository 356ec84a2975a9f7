// Stand-in for Fabric Loader's FabricLoader: mods from the class path and <gameDir>/mods, and their entrypoints.
// Setup: both programs call FabricLoader.setGameDir(dir) before anything else; the first discovery
// (getAllMods, getEntrypoints, ...) fixes the game dir for the JVM, so a later setGameDir is ignored.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    private List<ModContainer> mods;
    private ClassLoader classLoader;
    private final Map<String, List<Object>> entrypoints = new HashMap<>();
    private boolean mainEntrypointsRan;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Takes effect only before the mods are discovered. */
    public static void setGameDir(Path dir) {
        synchronized (INSTANCE) {
            if (INSTANCE.mods == null) {
                INSTANCE.gameDir = dir.toAbsolutePath().normalize();
            }
        }
    }

    public synchronized Path getGameDir() {
        return gameDir;
    }

    /**
     * This stub only resolves the path, while Fabric's loader also creates the config folder when
     * it is missing.
     */
    public synchronized Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return discover();
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        return discover().stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /**
     * Only mods found through a fabric.mod.json count here, while Fabric's loader also reports
     * built-in ids such as minecraft and java.
     */
    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    /** Each mod's entrypoints under key, instantiated once per JVM by class name. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<Object> instances = entrypoints.get(key);
        if (instances == null) {
            instances = new ArrayList<>();
            for (ModContainer mod : discover()) {
                for (String className : mod.getMetadata().entrypoints(key)) {
                    try {
                        // Each entry must name a class with a no-argument constructor, while
                        // Fabric's default adapter also accepts Class::field and Class::method
                        // references.
                        instances.add(Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException failure) {
                        // Fabric's loader throws EntrypointException in this case.
                        throw new IllegalStateException("cannot create entrypoint " + className + " of " + mod.getMetadata().getId(), failure);
                    }
                }
            }
            entrypoints.put(key, instances);
        }
        List<T> typed = new ArrayList<>();
        for (Object instance : instances) {
            typed.add(type.cast(instance));
        }
        return typed;
    }

    /** Runs every main entrypoint, once per JVM (both programs and tests call this). */
    public void runMainEntrypoints() {
        List<ModInitializer> initializers;
        synchronized (this) {
            if (mainEntrypointsRan) {
                return;
            }
            mainEntrypointsRan = true;
            initializers = getEntrypoints("main", ModInitializer.class);
        }
        initializers.forEach(ModInitializer::onInitialize);
    }

    /** Runs every client entrypoint (each client calls this once). */
    public void runClientEntrypoints() {
        getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /**
     * Unlike Fabric's loader, discovery here checks no dependencies or versions and loads no jars
     * nested inside mods.
     */
    private List<ModContainer> discover() {
        if (mods != null) {
            return mods;
        }
        Map<String, ModContainer> found = new LinkedHashMap<>();
        List<URL> modsFolder = new ArrayList<>();
        try {
            ClassLoader parent = FabricLoader.class.getClassLoader();
            Enumeration<URL> manifests = parent.getResources("fabric.mod.json");
            while (manifests.hasMoreElements()) {
                add(found, rootOf(manifests.nextElement().toURI()));
            }
            Path folder = gameDir.resolve("mods");
            if (Files.isDirectory(folder)) {
                try (Stream<Path> entries = Files.list(folder)) {
                    for (Path entry : entries.sorted().toList()) {
                        Path root = Files.isDirectory(entry) ? entry
                                : entry.toString().endsWith(".jar") ? FileSystems.newFileSystem(entry).getPath("/") : null;
                        if (root != null && Files.isRegularFile(root.resolve("fabric.mod.json")) && add(found, root)) {
                            modsFolder.add(entry.toUri().toURL());
                        }
                    }
                }
            }
            classLoader = new URLClassLoader(modsFolder.toArray(URL[]::new), parent);
        } catch (IOException | java.net.URISyntaxException failure) {
            throw new IllegalStateException("cannot discover mods", failure);
        }
        mods = List.copyOf(found.values());
        return mods;
    }

    private static Path rootOf(URI manifest) throws IOException {
        if (!"jar".equals(manifest.getScheme())) {
            return Path.of(manifest).getParent();
        }
        String text = manifest.toString();
        Path jar = Path.of(URI.create(text.substring(4, text.indexOf("!/"))));
        return FileSystems.newFileSystem(jar).getPath("/");
    }

    /** The first mod with an id wins; returns whether this one was added. */
    private static boolean add(Map<String, ModContainer> found, Path root) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(root.resolve("fabric.mod.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ModMetadata metadata = ModMetadata.parse(json);
        if (found.containsKey(metadata.getId())) {
            return false;
        }
        found.put(metadata.getId(), new ModContainer(metadata, List.of(root)));
        return true;
    }
}
