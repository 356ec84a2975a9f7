// Stand-in for Fabric's HudElementRegistry: the mods' HUD elements, drawn in the order added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        // A second client in one JVM registers again; the newer element replaces the older.
        ELEMENTS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(element, "element"));
    }

    /** Draws every element into {@code graphics}, as the game does each frame. */
    public static void extractAll(GuiGraphicsExtractor graphics, float tickDelta) {
        for (HudElement element : ELEMENTS.values()) {
            element.extractRenderState(graphics, tickDelta);
        }
    }
}
