// Stand-in for Fabric Loader's ModMetadata: id, version, name, entrypoints and custom values of fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final JsonObject json;

    private ModMetadata(JsonObject json) {
        this.json = json;
    }

    public static ModMetadata parse(JsonObject json) {
        // Only a missing id is rejected here, while Fabric's loader also rejects a missing version
        // and an id of the wrong form.
        if (!json.has("id")) {
            throw new IllegalArgumentException("fabric.mod.json has no id");
        }
        return new ModMetadata(json);
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public Version getVersion() {
        // The "0" default exists only in this stub, since Fabric's loader refuses a
        // fabric.mod.json without a version.
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        return () -> version;
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : getId();
    }

    public boolean containsCustomValue(String key) {
        return custom() != null && custom().has(key);
    }

    /** The custom value under key, or null. */
    public CustomValue getCustomValue(String key) {
        return containsCustomValue(key) ? CustomValue.of(custom().get(key)) : null;
    }

    /** Entrypoint class names under key (strings or {"value": ...} objects). */
    public List<String> entrypoints(String key) {
        JsonObject all = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        List<String> names = new java.util.ArrayList<>();
        if (all.has(key)) {
            for (var entry : all.getAsJsonArray(key)) {
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    private JsonObject custom() {
        return json.has("custom") ? json.getAsJsonObject("custom") : null;
    }
}
