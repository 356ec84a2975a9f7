// Stand-in for the game's InputConstants: keys named as "key.keyboard.<name>" with GLFW codes.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, "key.keyboard.unknown");
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        // This stub gives codes only to letters, digits, F1 to F25 and the seven keys below,
        // whereas the game also knows arrow keys and every other GLFW key. Here any other name
        // gives UNKNOWN.
        for (char letter = 'a'; letter <= 'z'; letter++) {
            CODES.put(String.valueOf(letter), GLFW.GLFW_KEY_A + (letter - 'a'));
        }
        for (int digit = 0; digit <= 9; digit++) {
            CODES.put(String.valueOf(digit), GLFW.GLFW_KEY_0 + digit);
        }
        for (int function = 1; function <= 25; function++) {
            CODES.put("f" + function, GLFW.GLFW_KEY_F1 + function - 1);
        }
        CODES.put("escape", GLFW.GLFW_KEY_ESCAPE);
        CODES.put("space", GLFW.GLFW_KEY_SPACE);
        CODES.put("enter", GLFW.GLFW_KEY_ENTER);
        CODES.put("tab", GLFW.GLFW_KEY_TAB);
        CODES.put("backspace", GLFW.GLFW_KEY_BACKSPACE);
        CODES.put("left.shift", GLFW.GLFW_KEY_LEFT_SHIFT);
        CODES.put("left.control", GLFW.GLFW_KEY_LEFT_CONTROL);
    }

    private InputConstants() {
    }

    /** Parses a {@code KeyMapping.saveString()}; an unknown name gives {@link #UNKNOWN}. */
    public static Key getKey(String name) {
        Objects.requireNonNull(name, "name");
        String prefix = "key.keyboard.";
        Integer code = name.startsWith(prefix) ? CODES.get(name.substring(prefix.length())) : null;
        return code == null ? UNKNOWN : new Key(Type.KEYSYM, code, name);
    }

    /** The key for a typed name such as F7, n or ESCAPE, or {@link #UNKNOWN}. */
    public static Key byName(String name) {
        return getKey("key.keyboard." + name.toLowerCase(Locale.ROOT).replace('_', '.'));
    }

    public static Key keysym(int code) {
        for (Map.Entry<String, Integer> entry : CODES.entrySet()) {
            if (entry.getValue() == code) {
                return new Key(Type.KEYSYM, code, "key.keyboard." + entry.getKey());
            }
        }
        return UNKNOWN;
    }

    /**
     * Reads the set of held keys kept by the stub Window, where the game asks GLFW for the key's
     * state on the real window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM,
        MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The name shown to players, such as F7 or N. */
        public String displayName() {
            return name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
        }
    }
}
