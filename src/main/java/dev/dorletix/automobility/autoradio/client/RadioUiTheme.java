package dev.dorletix.automobility.autoradio.client;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Shared drawing for the radio's screens, so their panels and truncation look alike. */
public final class RadioUiTheme {
    private static final int PANEL = 0xE516191C;
    private static final int PANEL_EDGE = 0xFF4E555A;
    private static final int PANEL_SHADOW = 0xFF070809;
    private static final String ELLIPSIS = "\u2026";

    private RadioUiTheme() {
    }

    public static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent) {
        Objects.requireNonNull(graphics, "graphics");
        int right = x + width;
        int bottom = y + height;
        // Two overlapping fills leave each corner pixel empty, giving slightly rounded corners.
        graphics.fill(x + 1, y, right - 1, bottom, PANEL);
        graphics.fill(x, y + 1, right, bottom - 1, PANEL);
        graphics.fill(x + 2, y + 1, right - 2, y + 2, PANEL_EDGE);
        graphics.fill(x + 2, bottom - 2, right - 2, bottom - 1, PANEL_SHADOW);
        // The accent bar on the left edge carries the station's colour.
        graphics.fill(x, y + 9, x + 3, bottom - 9, accent);
    }

    /**
     * Text that fits is returned as is. Longer text is cut to a plain-string prefix plus an
     * ellipsis, losing its styling; at least 1 px of text is always requested.
     */
    public static Component fit(Font font, Component component, int maximumWidth) {
        Objects.requireNonNull(font, "font");
        Objects.requireNonNull(component, "component");
        if (font.width(component) <= maximumWidth) {
            return component;
        }
        return Component.literal(font.plainSubstrByWidth(component.getString(),
                Math.max(1, maximumWidth - font.width(ELLIPSIS))) + ELLIPSIS);
    }
}
