// Stand-in for the game's AbstractWidget: bounds, a message, an active flag and focus, shared by
// buttons, edit boxes and sliders.
package net.minecraft.client.gui.components;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** An inactive widget ignores clicks, typing and sliding. */
    public boolean active = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = Objects.requireNonNull(message, "message");
    }

    public void setMessage(Component message) {
        this.message = Objects.requireNonNull(message, "message");
    }

    public Component getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** The kind the client's {@code screen} command prints. */
    public abstract String kind();

    /** The value the client's {@code screen} command prints; empty when the widget has none. */
    public String value() {
        return "";
    }

    /** A box and the widget's label, centred. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(x, y, x + width, y + height, active ? 0xFF3C3C3C : 0xFF202020);
        graphics.centeredText(font, message, x + width / 2, y + (height - font.lineHeight) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
