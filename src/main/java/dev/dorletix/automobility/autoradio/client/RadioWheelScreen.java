/*
 * Radial, non-pausing selector that places the controller's stations around a ring and applies the
 * highlighted one when the radio-wheel binding is released. The option list and the first
 * selection are taken once, in the constructor. Each frame recomputes the layout from the screen
 * size and updates the selection from the pointer through RadioWheelGeometry. It then draws the
 * rings, the option frames and a centre label for the selection. Releasing the binding confirms
 * the selection, while onClose cancels without touching the controller; a closing flag lets only
 * the first close through.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.runtime.RadioController;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class RadioWheelScreen extends Screen {
    private static final int BACKDROP = 0x98050709;
    private static final int OUTER_BORDER = 0xe05a6065;
    private static final int OUTER_RING = 0xe522262a;
    private static final int INNER_DISC = 0xf00d1012;
    private static final int OPTION_BACKGROUND = 0xe5181b1e;
    private static final int OPTION_BORDER = 0xff555c61;

    private final RadioController controller;
    private final List<RadioWheelOption> options;
    private int selectedIndex;
    /**
     * Set by the first close, so that a later release event or close call cannot select again or
     * reopen the close path.
     */
    private boolean closing;

    public RadioWheelScreen(RadioController controller) {
        super(Component.translatable("screen.automobility_autoradio.radio_wheel"));
        this.controller = controller;
        this.options = RadioWheelOption.from(controller.library().snapshot());
        // A null station id from the controller matches the off entry.
        this.selectedIndex = RadioWheelOption.selectedIndex(options, controller.selectedStationId());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        int centerX = width / 2;
        // Lifts the centre on taller screens by (height - 180) / 10, clamped to 0..8 px. For
        // example, height 260 lifts it 8 px, height 200 lifts it 2 px, and any height up to 189
        // gives 0.
        int centerY = height / 2 - Math.max(0, Math.min(8, (height - 180) / 10));
        // For example, at 854x480: 240 - 18 = 222, clamped to 112. The icon is then 32, the orbit
        // is 112 - 16 - 7 = 89 and the dead zone is max(26, 37) = 37.
        int outerRadius = Math.clamp(Math.min(width, height) / 2 - 18, 68, 112);
        int iconSize = outerRadius < 82 ? 24 : 32;
        int orbitRadius = outerRadius - iconSize / 2 - 7;
        int deadZone = Math.max(26, outerRadius / 3);
        // Selection follows the mouse because it is recomputed on every frame, with the current
        // index passed in to the geometry call.
        selectedIndex = RadioWheelGeometry.indexForPointer(mouseX, mouseY, centerX, centerY, options.size(),
                deadZone, selectedIndex);

        graphics.fill(0, 0, width, height, BACKDROP);
        // The border is a circle 2 px wider drawn beneath the ring. The inner disc covers half the
        // radius, but never less than 38 px.
        fillCircle(graphics, centerX, centerY, outerRadius + 2, OUTER_BORDER);
        fillCircle(graphics, centerX, centerY, outerRadius, OUTER_RING);
        fillCircle(graphics, centerX, centerY, Math.max(38, outerRadius / 2), INNER_DISC);

        // Slots line up with options by index, so the geometry must return exactly one slot per
        // option.
        List<RadioWheelGeometry.Slot> slots = RadioWheelGeometry.slots(options.size(), centerX, centerY, orbitRadius);
        for (int index = 0; index < options.size(); index++) {
            drawOption(graphics, options.get(index), slots.get(index), iconSize, index == selectedIndex);
        }
        // from() always adds the off entry, so there is always an option to label.
        drawCenterLabel(graphics, options.get(selectedIndex), centerX, centerY, outerRadius);

        Component hint = Component.translatable("screen.automobility_autoradio.radio_wheel.hint");
        // The hint sits 8 px below the ring, but it is clamped to stay at least 12 px above the
        // bottom edge.
        graphics.centeredText(font, fit(hint, Math.max(40, width - 16)), centerX,
                Math.min(height - 12, centerY + outerRadius + 8), 0xffd2d6d8);
        // The base screen draws last, so its widgets appear on top of the wheel.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the wheel binding is what commits the choice, whether it is a key or a mouse
        // button.
        if (RadioKeyBindings.matchesRadioWheel(event)) {
            confirmAndClose();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (RadioKeyBindings.matchesRadioWheel(event)) {
            confirmAndClose();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Escape and other generic closes go through here, so they never change the station.
        cancelAndClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void confirmAndClose() {
        if (closing) {
            return;
        }
        // A disabled entry closes the screen without selecting anything, and the off entry sends
        // null to the controller.
        RadioWheelOption option = options.get(selectedIndex);
        if (option.radioOff()) {
            controller.select(null);
        } else if (option.enabled()) {
            controller.select(option.stationId());
        }
        closeScreen();
    }

    public void cancelAndClose() {
        if (closing) {
            return;
        }
        closeScreen();
    }

    private void closeScreen() {
        // The flag is set before the screen changes, so any close call made while switching
        // returns early.
        closing = true;
        MinecraftScreenCompat.setScreen(minecraft, null);
    }

    private void drawOption(GuiGraphicsExtractor graphics, RadioWheelOption option,
                            RadioWheelGeometry.Slot slot, int iconSize, boolean selected) {
        // The selected frame uses 5 px of padding instead of 4. For a 32 px icon this gives a 42
        // px frame instead of 40.
        int padding = selected ? 5 : 4;
        int frameSize = iconSize + padding * 2;
        int x = slot.centerX() - frameSize / 2;
        int y = slot.centerY() - frameSize / 2;
        int border = selected ? 0xffffffff : OPTION_BORDER;
        int background = selected ? translucentAccent(option.accentArgb()) : OPTION_BACKGROUND;
        // Two crossing rectangles leave the corner pixels empty. The background is inset by 2,
        // which leaves a 2 px border.
        graphics.fill(x + 1, y, x + frameSize - 1, y + frameSize, border);
        graphics.fill(x, y + 1, x + frameSize, y + frameSize - 1, border);
        graphics.fill(x + 2, y + 2, x + frameSize - 2, y + frameSize - 2, background);
        if (selected) {
            // Highlight marks go on the top-left and bottom-right corners only.
            graphics.fill(x, y, x + 3, y + 3, 0xffffe7a5);
            graphics.fill(x + frameSize - 3, y + frameSize - 3, x + frameSize, y + frameSize, 0xffffe7a5);
        }
        int iconX = slot.centerX() - iconSize / 2;
        int iconY = slot.centerY() - iconSize / 2;
        // UVs 0..1 stretch the whole texture across the icon square.
        graphics.blit(option.logoTexture(), iconX, iconY, iconX + iconSize, iconY + iconSize,
                0f, 1f, 0f, 1f);
        if (!option.enabled()) {
            // Disabled entries get a dark overlay and a 2 px red strike through the middle.
            graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, 0x9c090a0b);
            graphics.fill(iconX + 4, slot.centerY() - 1, iconX + iconSize - 4, slot.centerY() + 1, 0xffe2645a);
        }
    }

    private void drawCenterLabel(GuiGraphicsExtractor graphics, RadioWheelOption option,
                                 int centerX, int centerY, int outerRadius) {
        int maximumWidth = Math.max(52, outerRadius - 10);
        if (option.radioOff()) {
            Component off = Component.translatable("hud.automobility_autoradio.off");
            graphics.centeredText(font, fit(off, maximumWidth), centerX, centerY - 4, 0xfff0f0f0);
            return;
        }
        Component name = Component.literal(option.displayName());
        Component genre = Component.translatable(option.genreTranslationKey());
        // Alpha is forced opaque, so the name stays visible whatever alpha the accent carries.
        graphics.centeredText(font, fit(name, maximumWidth), centerX, centerY - 10, 0xff000000 | option.accentArgb());
        graphics.centeredText(font, fit(genre, maximumWidth), centerX, centerY + 2, 0xffd2d6d8);
        if (!option.enabled()) {
            graphics.centeredText(font, fit(Component.translatable("screen.automobility_autoradio.no_tracks"), maximumWidth),
                    centerX, centerY + 14, 0xffe27469);
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it cuts the plain string, so styling is
     * lost, to the width minus the ellipsis (at least 1 px) and appends the ellipsis.
     */
    private Component fit(Component component, int maximumWidth) {
        if (font.width(component) <= maximumWidth) {
            return component;
        }
        String ellipsis = "…";
        return Component.literal(font.plainSubstrByWidth(component.getString(),
                Math.max(1, maximumWidth - font.width(ellipsis))) + ellipsis);
    }

    private static void fillCircle(GuiGraphicsExtractor graphics, int centerX, int centerY,
                                   int radius, int color) {
        // Draws one 1 px row per y, with half-width floor(sqrt(r² - y²)). For example, r = 5 and y
        // = 3 give 4, so the row spans centreX - 4 to centreX + 4, and the right edge is
        // exclusive, hence the +1.
        int radiusSquared = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            int halfWidth = (int) Math.floor(Math.sqrt(Math.max(0, radiusSquared - y * y)));
            graphics.fill(centerX - halfWidth, centerY + y, centerX + halfWidth + 1, centerY + y + 1, color);
        }
    }

    private static int translucentAccent(int color) {
        // Keeps the accent's RGB and replaces its alpha with 0xd0.
        return 0xd0000000 | (color & 0x00ffffff);
    }
}
