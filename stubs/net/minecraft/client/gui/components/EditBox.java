// Stand-in for the game's EditBox: a capped line of text whose responder hears the player's edits.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        Objects.requireNonNull(font, "font");
    }

    /** Caps the text in chars, cutting what is already there. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        value = capped(value);
    }

    public void setValue(String value) {
        this.value = capped(Objects.requireNonNull(value, "value"));
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** The player replaces the text with {@code typed} (as after select-all): capped, then reported. */
    public void type(String typed) {
        if (!active) {
            return;
        }
        setFocused(true);
        value = capped(typed);
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public String kind() {
        return "EditBox";
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        if (!value.isEmpty()) {
            graphics.text(font, value, getX() + 4, getY() + (getHeight() - font.lineHeight) / 2,
                    active ? 0xFFE0E0E0 : 0xFF707070);
        }
    }

    private String capped(String text) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
