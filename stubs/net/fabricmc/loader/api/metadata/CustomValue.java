// Stand-in for Fabric Loader's CustomValue: a typed view of a value under "custom" in fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;

/**
 * Only object and string reads exist here; Fabric's CustomValue also has getAsNumber, getAsBoolean
 * and getAsArray.
 */
public class CustomValue {
    protected final JsonElement json;

    CustomValue(JsonElement json) {
        this.json = json;
    }

    static CustomValue of(JsonElement json) {
        return json.isJsonObject() ? new CvObject(json) : new CustomValue(json);
    }

    public CvType getType() {
        if (json.isJsonObject()) {
            return CvType.OBJECT;
        }
        if (json.isJsonArray()) {
            return CvType.ARRAY;
        }
        if (json.isJsonNull()) {
            return CvType.NULL;
        }
        var primitive = json.getAsJsonPrimitive();
        return primitive.isString() ? CvType.STRING : primitive.isNumber() ? CvType.NUMBER : CvType.BOOLEAN;
    }

    public CvObject getAsObject() {
        if (!(this instanceof CvObject object)) {
            throw new ClassCastException("not an object: " + getType());
        }
        return object;
    }

    public String getAsString() {
        if (getType() != CvType.STRING) {
            throw new ClassCastException("not a string: " + getType());
        }
        return json.getAsString();
    }

    public enum CvType {
        OBJECT,
        ARRAY,
        STRING,
        NUMBER,
        BOOLEAN,
        NULL
    }

    /**
     * Fabric's CvObject also offers containsKey and size; this stub has only get.
     */
    public static final class CvObject extends CustomValue {
        CvObject(JsonElement json) {
            super(json);
        }

        /** The member's value, or null when absent. */
        public CustomValue get(String key) {
            JsonElement member = json.getAsJsonObject().get(key);
            return member == null ? null : of(member);
        }
    }
}
