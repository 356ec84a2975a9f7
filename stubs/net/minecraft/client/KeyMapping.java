// Stand-in for the game's KeyMapping: a named binding to one key that counts presses as clicks
// and follows the key's held state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    // Every registered mapping, in registration order (the game keeps these in its options).
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final Category category;
    private final InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = Objects.requireNonNull(name, "name");
        this.category = Objects.requireNonNull(category, "category");
        this.key = type == InputConstants.Type.KEYSYM ? InputConstants.keysym(defaultKey) : InputConstants.UNKNOWN;
    }

    /** Adds a mapping to the ones key input reaches (Fabric's KeyMappingHelper calls this). */
    public static KeyMapping register(KeyMapping mapping) {
        ALL.add(Objects.requireNonNull(mapping, "mapping"));
        return mapping;
    }

    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key.displayName());
    }

    /** A press of the bound key: one more click, and held from now on. */
    public void press() {
        clickCount++;
        down = true;
    }

    public void release() {
        down = false;
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public Category {
            Objects.requireNonNull(id, "id");
        }

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
