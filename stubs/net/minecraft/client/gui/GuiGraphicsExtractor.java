// Stand-in for the game's GuiGraphicsExtractor: records each fill, text and blit instead of
// drawing, so the client can print what a screen or the HUD shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final List<Draw> draws = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** Fills x0..x1 by y0..y1, the ends exclusive. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        draws.add(new Draw(Kind.FILL, x0, y0, x1, y1, argb, ""));
    }

    /** Draws the whole texture when the floats are u0 0, u1 1, v0 0, v1 1. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        draws.add(new Draw(Kind.BLIT, x0, y0, x1, y1, 0xFFFFFFFF, texture.toString()));
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        text(font, text.getString(), x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        text(font, Font.text(text), x, y, argb);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text.getString(), centerX - font.width(text) / 2, y, argb);
    }

    public void text(Font font, String text, int x, int y, int argb) {
        draws.add(new Draw(Kind.TEXT, x, y, x + font.width(text), y + font.lineHeight, argb, text));
    }

    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    public enum Kind {
        FILL,
        TEXT,
        BLIT
    }

    /** One recorded draw; {@code content} is the text or the texture id, empty for a fill. */
    public record Draw(Kind kind, int x0, int y0, int x1, int y1, int argb, String content) {
        public Draw {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(content, "content");
        }

        @Override
        public String toString() {
            return switch (kind) {
                case FILL -> "fill %d,%d..%d,%d #%08X".formatted(x0, y0, x1, y1, argb);
                case TEXT -> "text %d,%d #%08X \"%s\"".formatted(x0, y0, argb, content);
                case BLIT -> "blit %s %d,%d..%d,%d".formatted(content, x0, y0, x1, y1);
            };
        }
    }
}
