// Stand-in for the game's Screen: the open GUI with its widgets; the client sets its size, font
// and Minecraft before each init, ticks it and asks it to draw.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    protected int width;
    protected int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    /** Sets the screen up (again): widgets from an earlier init are dropped first. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    /** Draws the added widgets; subclasses draw their own parts and then call this. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        for (AbstractWidget widget : widgets) {
            widget.extractRenderState(graphics, font);
        }
    }

    /** Escape: closes the screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(Objects.requireNonNull(widget, "widget"));
        return widget;
    }

    public Component getTitle() {
        return title;
    }

    /** The widgets in the order they were added; the client's commands address them by index. */
    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }
}
