/*
 * Non-pausing consent dialog for one pending request from SharedAudioConsentManager. It shows an
 * icon, the title, the server name, three wrapped text blocks and two buttons. init() measures the
 * wrapped text to size and centre the panel and to place the buttons along its bottom.
 * extractRenderState uses the same offsets (64 px header, 7 px gaps, 18 px margin) so the drawn
 * text matches that measurement. A button reports through manager.decide, any other close reports
 * manager.cancel, and the decided flag keeps both from reaching the manager.
 */
package dev.dorletix.automobility.autoradio.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class SharedAudioConsentScreen extends Screen {
    private static final Identifier ICON = Identifier.fromNamespaceAndPath(
            "automobility_autoradio", "textures/station/custom.png");
    private static final int BACKDROP = 0xc906080a;
    private static final int PANEL = 0xf0181b1e;
    private static final int EDGE = 0xff687177;
    private static final int ACCENT = 0xff9b8bd8;

    private final SharedAudioConsentManager manager;
    private final SharedAudioConsentManager.PendingRequest request;
    /**
     * Set by the first button press. It stops a second press from deciding twice and stops onClose
     * from also cancelling.
     */
    private boolean decided;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    SharedAudioConsentScreen(SharedAudioConsentManager manager,
                             SharedAudioConsentManager.PendingRequest request) {
        super(Component.translatable("screen.automobility_autoradio.sharing.title"));
        this.manager = manager;
        this.request = request;
    }

    @Override
    protected void init() {
        // The width aims for 12 px side margins, clamped to 280..500. For example, screen width
        // 427 gives 403, and 854 gives 500.
        panelWidth = Math.min(500, Math.max(280, width - 24));
        int innerWidth = panelWidth - 36;
        int bodyHeight = wrappedHeight(Component.translatable(
                "screen.automobility_autoradio.sharing.explanation"), innerWidth)
                + 7
                + wrappedHeight(Component.translatable(
                "screen.automobility_autoradio.sharing.scope"), innerWidth)
                + 7
                + wrappedHeight(Component.translatable(
                "screen.automobility_autoradio.sharing.safety"), innerWidth);
        // 64 px covers the icon and title header, and 48 px covers the buttons and bottom margin.
        int desiredHeight = 64 + bodyHeight + 48;
        // For example, a body height of 60 wants 172, which is raised to 202. On a 240 px screen
        // the cap is 224, so 202 stays. The cap never drops below 176.
        panelHeight = Math.min(Math.max(176, height - 16), Math.max(202, desiredHeight));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        int innerX = panelX + 18;
        int gap = 6;
        // The buttons are 20 px tall and sit 16 px above the panel's bottom edge.
        int buttonY = panelY + panelHeight - 36;
        // The right button takes the remainder, so odd widths lose no pixel. For example, 463
        // gives 228 for the left button, a 6 px gap, and 229 for the right.
        int half = (innerWidth - gap) / 2;
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.automobility_autoradio.sharing.allow_always"),
                button -> finish(SharedAudioConsentManager.Decision.ALLOW_ALWAYS))
                .bounds(innerX, buttonY, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.automobility_autoradio.sharing.deny"),
                button -> finish(SharedAudioConsentManager.Decision.DENY_ALWAYS))
                .bounds(innerX + half + gap, buttonY, innerWidth - half - gap, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        graphics.fill(0, 0, width, height, BACKDROP);
        // Crossing fills leave the corners empty, as on the radio wheel frames.
        graphics.fill(panelX + 1, panelY, panelX + panelWidth - 1, panelY + panelHeight, PANEL);
        graphics.fill(panelX, panelY + 1, panelX + panelWidth, panelY + panelHeight - 1, PANEL);
        graphics.fill(panelX + 2, panelY + 1, panelX + panelWidth - 2, panelY + 2, EDGE);
        // The accent strip runs down the left edge, inset 10 px top and bottom.
        graphics.fill(panelX, panelY + 10, panelX + 3, panelY + panelHeight - 10, ACCENT);

        int x = panelX + 18;
        graphics.blit(ICON, x, panelY + 18, x + 32, panelY + 50, 0f, 1f, 0f, 1f);
        graphics.text(font, title, x + 42, panelY + 18, 0xfff4f4f4);
        graphics.text(font, fit(Component.literal(request.server().displayName()), panelWidth - 94),
                x + 42, panelY + 34, 0xffb7bdc0);

        // This must stay in step with init(): any change to the start offset, gaps or widths here
        // breaks the panel sizing.
        int bodyY = panelY + 64;
        bodyY = drawWrapped(graphics, Component.translatable(
                "screen.automobility_autoradio.sharing.explanation"), x, bodyY, panelWidth - 36, 0xffd2d6d8) + 7;
        bodyY = drawWrapped(graphics, Component.translatable(
                "screen.automobility_autoradio.sharing.scope"), x, bodyY, panelWidth - 36, 0xfff0f0f0) + 7;
        drawWrapped(graphics, Component.translatable(
                "screen.automobility_autoradio.sharing.safety"), x, bodyY, panelWidth - 36, 0xffb9bfc2);
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public void onClose() {
        // Any close that is not a button press, such as Escape, counts as a cancel, which is a
        // session-only deny.
        if (!decided) {
            manager.cancel(request);
        }
        MinecraftScreenCompat.setScreen(minecraft, null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void finish(SharedAudioConsentManager.Decision decision) {
        if (decided) {
            return;
        }
        decided = true;
        manager.decide(request, decision);
        MinecraftScreenCompat.setScreen(minecraft, null);
    }

    private Component fit(Component component, int maximumWidth) {
        if (font.width(component) <= maximumWidth) {
            return component;
        }
        String ellipsis = "…";
        return Component.literal(font.plainSubstrByWidth(component.getString(),
                Math.max(1, maximumWidth - font.width(ellipsis))) + ellipsis);
    }

    private int wrappedHeight(Component component, int maximumWidth) {
        int lines = Math.max(1, font.split(component, maximumWidth).size());
        // Line spacing is lineHeight + 2 without the last gap, and at least one line is counted.
        // For example, lineHeight 9 and three lines give 31, matching what drawWrapped advances.
        return lines * (font.lineHeight + 2) - 2;
    }

    private int drawWrapped(GuiGraphicsExtractor graphics, Component component, int x, int y,
                            int maximumWidth, int color) {
        for (FormattedCharSequence line : font.split(component, maximumWidth)) {
            graphics.text(font, line, x, y, color);
            y += font.lineHeight + 2;
        }
        // Drops the trailing 2 px gap, so the caller's +7 sets the exact spacing between blocks.
        return y - 2;
    }
}
