// Stand-in for Minecraft's Component: literal or translated text, rendered with getString().
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * A final class in this stub; Minecraft's Component is an interface whose literal and translatable
 * return a MutableComponent that can be styled and appended to.
 */
public final class Component {
    private static volatile Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(Objects.requireNonNull(text, "text"), null, new Object[0]);
    }

    public static Component translatable(String key) {
        return translatable(key, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, Objects.requireNonNull(key, "key"), args.clone());
    }

    public static Component empty() {
        return literal("");
    }

    /** The plain text: a literal, or the key's en_us text (the key itself when none) with its %s arguments. */
    public String getString() {
        if (key == null) {
            return text;
        }
        // Translations come only from the en_us.json files of the loaded mods, read once on first
        // use, not from the game's Language and its selected locale.
        String pattern = language().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            int dollar = pattern.indexOf("$s", i);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argument(next++));
                i++;
            } else if (Character.isDigit(d) && dollar > i && pattern.substring(i + 1, dollar).chars().allMatch(Character::isDigit)) {
                out.append(argument(Integer.parseInt(pattern.substring(i + 1, dollar)) - 1));
                i = dollar + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }

    /**
     * Gives the plain text, whereas the game's components print a debug form of their contents and
     * style.
     */
    @Override
    public String toString() {
        return getString();
    }

    private static Map<String, String> language() {
        Map<String, String> loaded = language;
        if (loaded == null) {
            loaded = loadLanguage(FabricLoader.getInstance().getAllMods());
            language = loaded;
        }
        return loaded;
    }

    /** Every mod's assets/<ns>/lang/en_us.json, merged (a later mod wins a shared key). */
    private static Map<String, String> loadLanguage(Collection<ModContainer> mods) {
        Map<String, String> merged = new HashMap<>();
        for (ModContainer mod : mods) {
            for (Path root : mod.getRootPaths()) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.toList()) {
                        Path file = namespace.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(file)) {
                            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                                json.entrySet().forEach(entry -> merged.put(entry.getKey(), entry.getValue().getAsString()));
                            }
                        }
                    }
                } catch (IOException | RuntimeException failure) {
                    System.err.println("[host] cannot read the language files of " + mod.getMetadata().getId() + ": " + failure);
                }
            }
        }
        return Map.copyOf(merged);
    }
}
