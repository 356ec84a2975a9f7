/*
 * Registers a Now Playing card drawn after the other HUD elements. Each frame it is shown only
 * when a player exists, no screen is open and the host tracker reports an emitter. A radio-off
 * view is drawn whatever the controller controls, while a playing view is drawn only if the
 * controller drives that emitter. The card slides in from the left edge and back out, using the
 * view's visible-from and visible-until times. Its height depends on the emitter kind. It shows a
 * logo and either an off message or station, title, artist and an optional progress bar.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.runtime.NowPlayingView;
import dev.dorletix.automobility.autoradio.runtime.RadioController;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Non-interactive Now Playing HUD: station logo, track metadata and progress bar.
 */
public final class RadioHudRenderer {
	/**
	 * The slide-in lasts 220 ms and the slide-out 300 ms, both measured with System.nanoTime.
	 */
	private static final long ENTER_NANOS = 220_000_000L;
	private static final long EXIT_NANOS = 300_000_000L;
	private static final int PANEL = 0xE516191C;
	private static final int PANEL_EDGE = 0xFF4E555A;
	private static final int PANEL_SHADOW = 0xFF070809;
	/**
	 * Distance from the bottom of the screen to the card's top edge. Automobiles use a larger
	 * margin.
	 */
	private static final int STANDARD_BOTTOM_MARGIN = 74;
	private static final int AUTOMOBILE_BOTTOM_MARGIN = 132;

	private RadioHudRenderer() {
	}

	public static void register() {
		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("automobility_autoradio", "now_playing"),
				(graphics, tickDelta) -> render(graphics)
		);
	}

	private static void render(final GuiGraphicsExtractor graphics) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || MinecraftScreenCompat.screen(client) != null) return;
		RadioEmitterAnchor emitter = AutomobilityAutoradioClient.radioHosts().current(client);
		RadioController controller = AutomobilityAutoradioClient.radioController();
		if (emitter == null) return;
		NowPlayingView view = controller.nowPlaying();
		long now = System.nanoTime();
		// The radio-off card shows with no track playing; the playing card needs this emitter's playback.
		if (view == null || !view.visible(now) || !view.radioOff() && !controller.controlsEmitter(emitter)) return;

		int screenWidth = graphics.guiWidth();
		int screenHeight = graphics.guiHeight();
		// Screens smaller than 150 by 96 GUI pixels get no card.
		if (screenWidth < 150 || screenHeight < 96) return;
		// For example, a 320-wide screen gives 190 and a 150-wide screen gives 134.
		int cardWidth = Math.clamp(screenWidth - 16, 132, 190);
		int cardHeight = 48;
		// enter rises from 0 to 1 over ENTER_NANOS after the view becomes visible, and exit falls
		// to 0 over the last EXIT_NANOS. The smaller of the two drives the slide.
		double enter = Math.clamp((now - view.visibleFromNanos()) / (double) ENTER_NANOS, 0D, 1D);
		double exit = Math.clamp((view.visibleUntilNanos() - now) / (double) EXIT_NANOS, 0D, 1D);
		double visibility = smooth(Math.min(enter, exit));
		int targetX = 8;
		// At visibility 0 the card sits entirely left of the screen, and at 1 it rests at x = 8.
		// For example, a 190-wide card at visibility 0.5 gives 8 - 99 = -91.
		int x = targetX - (int) Math.round((cardWidth + targetX) * (1D - visibility));
		int y = cardY(screenHeight, emitter.kind());

		drawPanel(graphics, x, y, cardWidth, cardHeight, view.accentArgb());

		int iconX = x + 7;
		int iconY = y + 8;
		graphics.blit(view.logoTexture(), iconX, iconY, iconX + 32, iconY + 32, 0f, 1f, 0f, 1f);

		int textX = x + 46;
		int textWidth = Math.max(24, cardWidth - 52);
		// The off card shows only the logo and one line.
		if (view.radioOff()) {
			Component off = Component.translatable("hud.automobility_autoradio.off");
			graphics.text(client.font, fit(client, off, textWidth), textX, y + 20, 0xFFF2F2F2);
			return;
		}
		graphics.text(client.font, fit(client, Component.literal(view.stationName()), textWidth), textX, y + 4, view.accentArgb());
		graphics.text(client.font, fit(client, Component.literal(view.title()), textWidth), textX, y + 17, 0xFFF5F5F5);
		Component artist = view.artist().isBlank()
				? Component.translatable("hud.automobility_autoradio.unknown_artist")
				: Component.literal(view.artist());
		graphics.text(client.font, fit(client, artist, textWidth), textX, y + 29, 0xFFAFB5B8);
		if (view.knownDuration()) {
			// The bar fill is the progress fraction of the text width, clamped to 0..textWidth.
			int progressWidth = Math.clamp((int) Math.round(textWidth * view.progress()), 0, textWidth);
			graphics.fill(textX, y + 42, textX + textWidth, y + 44, 0xFF353A3E);
			graphics.fill(textX, y + 42, textX + progressWidth, y + 44, view.accentArgb());
		}
	}

	/**
	 * Two overlapping fills, inset by one pixel on alternate axes, leave the four corner pixels
	 * empty for a rounded look. A highlight and shadow line follow, then a three-pixel accent
	 * stripe down the left side.
	 */
	private static void drawPanel(
			final GuiGraphicsExtractor graphics,
			final int x,
			final int y,
			final int width,
			final int height,
			final int accent
	) {
		int right = x + width;
		int bottom = y + height;
		graphics.fill(x + 1, y, right - 1, bottom, PANEL);
		graphics.fill(x, y + 1, right, bottom - 1, PANEL);
		graphics.fill(x + 2, y + 1, right - 2, y + 2, PANEL_EDGE);
		graphics.fill(x + 2, bottom - 2, right - 2, bottom - 1, PANEL_SHADOW);
		graphics.fill(x, y + 5, x + 3, bottom - 5, accent);
	}

	/**
	 * Text that fits is returned unchanged. Otherwise the plain string is cut to the width minus
	 * the ellipsis width (at least 1) and an ellipsis is added. The result is a literal, so the
	 * original styling is dropped.
	 */
	private static Component fit(
			final Minecraft client,
			final Component component,
			final int maximumWidth
	) {
		if (client.font.width(component) <= maximumWidth) return component;
		String ellipsis = "\u2026";
		return Component.literal(client.font.plainSubstrByWidth(
				component.getString(),
				Math.max(1, maximumWidth - client.font.width(ellipsis))
		) + ellipsis);
	}

	/**
	 * Smoothstep 3v² - 2v³ eases the slide: 0 maps to 0, 1 to 1 and 0.25 to 0.15625.
	 */
	private static double smooth(final double value) {
		return value * value * (3D - 2D * value);
	}

	/**
	 * For example, a 240-high screen places an automobile card at 108 and any other card at 166.
	 * The result is never above 8.
	 */
	static int cardY(final int screenHeight, final RadioEmitterKind emitterKind) {
		int bottomMargin = emitterKind == RadioEmitterKind.AUTOMOBILE
				? AUTOMOBILE_BOTTOM_MARGIN
				: STANDARD_BOTTOM_MARGIN;
		return Math.max(8, screenHeight - bottomMargin);
	}
}
