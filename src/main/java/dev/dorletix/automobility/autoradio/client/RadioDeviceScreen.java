/*
 * Shows a non-pausing dashboard for a portable or automobile radio; placed speakers are refused in
 * the constructor. The playable stations are copied once at construction. The station button only
 * moves a local index through that copy, while the play button tells the controller to select that
 * station or to clear the selection. The volume slider writes each change to both the draft field
 * and the preferences, and closing the screen saves them. Every tick the screen closes if the
 * tracked host no longer equals its anchor; otherwise it relabels and re-enables its buttons from
 * controller state.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.runtime.NowPlayingView;
import dev.dorletix.automobility.autoradio.runtime.RadioController;
import dev.dorletix.automobility.autoradio.runtime.RadioStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Compact radio dashboard for portable and vehicle owners. */
public final class RadioDeviceScreen extends Screen {
	private final RadioController controller;
	private final ClientRadioHostTracker hosts;
	private final ClientRadioPreferences preferences;
	private final RadioEmitterAnchor anchor;
	/**
	 * Fixed copy of the library's playable stations; its order is the cycling order, and it does
	 * not change while the screen is open.
	 */
	private final List<RadioStation> stations;

	/**
	 * Index into stations. It is -1 only when the list is empty, because the constructor falls
	 * back to 0 whenever at least one station exists.
	 */
	private int stationIndex;
	/**
	 * Last volume the slider reported, in 0..1, and written to the preferences again on close.
	 */
	private float draftVolume;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	/**
	 * These stay null until init runs, which is why refreshButtons checks stationButton before
	 * touching any of them.
	 */
	private Button stationButton;
	private Button playButton;
	private Button nextButton;

	/**
	 * @param controller client radio controller.
	 * @param hosts current host tracker used to close the dashboard when it changes.
	 * @param preferences user-local volume preferences.
	 * @param anchor personal-radio emitter; placed speakers must use the speaker dashboard.
	 */
	public RadioDeviceScreen(
			final RadioController controller,
			final ClientRadioHostTracker hosts,
			final ClientRadioPreferences preferences,
			final RadioEmitterAnchor anchor
	) {
		super(Component.translatable("screen.automobility_autoradio.device.title"));
		this.controller = Objects.requireNonNull(controller, "controller");
		this.hosts = Objects.requireNonNull(hosts, "hosts");
		this.preferences = Objects.requireNonNull(preferences, "preferences");
		this.anchor = Objects.requireNonNull(anchor, "anchor");
		if (anchor.kind() == RadioEmitterKind.PLACED_SPEAKER) {
			throw new IllegalArgumentException("placed speakers use their authoritative dashboard");
		}
		// Copying keeps cycling stable even if the library changes later.
		this.stations = new ArrayList<>(controller.library().snapshot().playableStations());
		// If the controller's selected id is absent from the list, the first station is shown
		// instead, so an empty list is the only case without a selection.
		this.stationIndex = findStationIndex(controller.selectedStationId());
		if (this.stationIndex < 0 && !stations.isEmpty()) {
			this.stationIndex = 0;
		}
		this.draftVolume = preferences.volumeFor(anchor.kind());
	}

	@Override
	protected void init() {
		// The panel is clamped to 304..448 by 220..252 and centred. For example, a 400-wide screen
		// gives panelWidth 376 and panelX 12. On screens narrower than 328 the panel stays 304
		// wide, so panelX becomes negative.
		this.panelWidth = Math.min(448, Math.max(304, width - 24));
		this.panelHeight = Math.min(252, Math.max(220, height - 24));
		this.panelX = (width - panelWidth) / 2;
		this.panelY = (height - panelHeight) / 2;
		final int x = panelX + 18;
		final int innerWidth = panelWidth - 36;
		final int top = panelY + 54;
		final int gap = 6;
		// The station button takes 46% of the inner width, with a minimum of 120. Play and next
		// split the rest after two gaps. With innerWidth 340, the station button gets 156,
		// remaining is 172, and play and next get 86 each.
		final int stationWidth = Math.max(120, (int) Math.round(innerWidth * 0.46));
		final int remaining = innerWidth - stationWidth - gap * 2;
		final int playWidth = remaining / 2;
		stationButton = addRenderableWidget(Button.builder(stationLabel(), button -> cycleStation())
				.bounds(x, top, stationWidth, 20).build());
		playButton = addRenderableWidget(Button.builder(playLabel(), button -> togglePlayback())
				.bounds(x + stationWidth + gap, top, playWidth, 20).build());
		nextButton = addRenderableWidget(
				Button.builder(Component.translatable("screen.automobility_autoradio.device.next"),
						button -> ClientRadioControls.next(minecraft))
						.bounds(x + stationWidth + gap + playWidth + gap, top, remaining - playWidth, 20)
						.build()
		);
		// Each slider change updates draftVolume and the stored preference at once, so the new
		// volume applies before the screen closes.
		addRenderableWidget(new DeviceSlider(
				x,
				top + 30,
				innerWidth,
				draftVolume,
				value -> {
					draftVolume = (float) value;
					preferences.setVolume(anchor.kind(), draftVolume);
				}
		));
		// The Done button is a quarter of the inner width, clamped to 76..106; an innerWidth of
		// 340 gives 85. It sits in the bottom-right corner of the panel.
		final int buttonWidth = Math.clamp(innerWidth / 4, 76, 106);
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(panelX + panelWidth - 18 - buttonWidth, panelY + panelHeight - 32, buttonWidth, 20)
				.build());
		// Labels and enabled states are set only after all buttons exist.
		refreshButtons();
	}

	@Override
	public void tick() {
		super.tick();
		// The screen closes when the player leaves the device or switches to another host,
		// including when the tracker reports no host, because equals on the stored anchor fails.
		if (minecraft == null || !anchor.equals(hosts.current(minecraft))) {
			onClose();
			return;
		}
		refreshButtons();
	}

	@Override
	public void extractRenderState(
			final GuiGraphicsExtractor graphics,
			final int mouseX,
			final int mouseY,
			final float tickDelta
	) {
		graphics.fill(0, 0, width, height, 0xB8050709);
		// A fixed teal accent is used when there is no station to take a colour from.
		final int accent = selectedStation() == null ? 0xFF69DFD2 : selectedStation().accentArgb();
		RadioUiTheme.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, accent);
		final int x = panelX + 18;
		final int innerWidth = panelWidth - 36;
		graphics.text(font, title, x, panelY + 14, 0xFFF3F5F5);
		final Component device = Component.translatable(anchor.kind() == RadioEmitterKind.AUTOMOBILE
				? "screen.automobility_autoradio.device.vehicle"
				: "screen.automobility_autoradio.device.portable");
		graphics.text(font, device, x, panelY + 30, 0xFF9CA4A9);
		drawNowPlaying(graphics, x, panelY + 114, innerWidth, accent);
		// The widgets are drawn last, on top of the panel and the now-playing block.
		super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
	}

	@Override
	public void onClose() {
		// The draft is stored again before save so the last slider value is persisted even if a
		// preference write was missed.
		preferences.setVolume(anchor.kind(), draftVolume);
		preferences.save();
		if (minecraft != null) MinecraftScreenCompat.setScreen(minecraft, null);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void cycleStation() {
		if (stations.isEmpty()) return;
		// Moves through the list with wraparound, so index 2 of 3 goes to 0. Playback does not
		// change until the play button is pressed.
		stationIndex = (stationIndex + 1) % stations.size();
		refreshButtons();
	}

	private void togglePlayback() {
		RadioStation station = selectedStation();
		if (station == null) return;
		// A press stops playback only when this anchor's emitter is controlled and already on the
		// shown station. Otherwise it selects the shown station, which also switches away from a
		// different station or emitter.
		boolean sameEmitterPlaying = controller.controlsEmitter(anchor)
				&& station.id().equals(controller.selectedStationId());
		controller.select(sameEmitterPlaying ? null : station.id());
		refreshButtons();
	}

	private void refreshButtons() {
		// tick can run before init has created the buttons.
		if (stationButton == null) return;
		stationButton.setMessage(stationLabel());
		stationButton.active = !stations.isEmpty();
		playButton.setMessage(playLabel());
		playButton.active = !stations.isEmpty();
		// Whether skipping is possible is decided by ClientRadioControls, not by this screen's
		// station list.
		nextButton.active = ClientRadioControls.canNext(minecraft, anchor);
	}

	private Component stationLabel() {
		RadioStation station = selectedStation();
		return station == null
				? Component.translatable("screen.automobility_autoradio.speaker.station_none")
				: Component.literal(station.displayName());
	}

	private Component playLabel() {
		RadioStation station = selectedStation();
		// This uses the same test as togglePlayback, so the label always names the action a press
		// will perform.
		boolean playing = station != null && controller.controlsEmitter(anchor)
				&& station.id().equals(controller.selectedStationId());
		return Component.translatable(playing
				? "screen.automobility_autoradio.speaker.pause"
				: "screen.automobility_autoradio.speaker.play");
	}

	private void drawNowPlaying(
			final GuiGraphicsExtractor graphics,
			final int x,
			final int y,
			final int width,
			final int accent
	) {
		// Playback details are shown only while the controller drives this anchor. Otherwise the
		// block falls back to the selected station.
		final NowPlayingView view = controller.controlsEmitter(anchor) ? controller.nowPlaying() : null;
		final RadioStation selected = selectedStation();
		// The logo comes from the live view unless the radio is off or absent, and then from the
		// locally selected station.
		final Identifier logo = view != null && !view.radioOff()
				? view.logoTexture()
				: selected == null ? null : selected.logoTexture();
		if (logo != null) graphics.blit(logo, x, y, x + 40, y + 40, 0f, 1f, 0f, 1f);
		// Text starts 50 pixels right of a 40-pixel logo and is never given less than 40 pixels of
		// width.
		final int textX = x + (logo == null ? 0 : 50);
		final int textWidth = Math.max(40, width - (textX - x));
		// Without live playback for this emitter, a ready message and hint are shown instead of
		// track details.
		if (view == null || view.radioOff()) {
			final Component ready = Component.translatable("screen.automobility_autoradio.device.ready");
			graphics.text(font, RadioUiTheme.fit(font, ready, textWidth), textX, y + 6, 0xFFF3F5F5);
			final Component hint = Component.translatable("screen.automobility_autoradio.device.ready_hint");
			graphics.text(font, RadioUiTheme.fit(font, hint, textWidth), textX, y + 22, 0xFF9CA4A9);
			return;
		}
		graphics.text(font, RadioUiTheme.fit(font, Component.literal(view.stationName()), textWidth), textX, y, view.accentArgb());
		graphics.text(font, RadioUiTheme.fit(font, Component.literal(view.title()), textWidth), textX, y + 14, 0xFFF3F5F5);
		final Component artist = view.artist().isBlank()
				? Component.translatable("hud.automobility_autoradio.unknown_artist")
				: Component.literal(view.artist());
		graphics.text(font, RadioUiTheme.fit(font, artist, textWidth), textX, y + 27, 0xFF9CA4A9);
		if (view.knownDuration()) {
			// The filled part is the progress fraction of the bar, clamped to the bar. For
			// example, a textWidth of 290 at progress 0.5 fills 145 pixels.
			final int progressWidth = Math.clamp((int) Math.round(textWidth * view.progress()), 0, textWidth);
			graphics.fill(textX, y + 40, textX + textWidth, y + 42, 0xFF353A3E);
			graphics.fill(textX, y + 40, textX + progressWidth, y + 42, accent);
		}
	}

	private RadioStation selectedStation() {
		// Returns null for the -1 index of an empty list, or for any index out of range.
		return stationIndex >= 0 && stationIndex < stations.size() ? stations.get(stationIndex) : null;
	}

	/**
	 * A linear scan by id that returns -1 when no station matches, including for an id that
	 * matches none.
	 */
	private int findStationIndex(final String stationId) {
		for (int index = 0; index < stations.size(); index++) {
			if (stations.get(index).id().equals(stationId)) return index;
		}
		return -1;
	}

	/**
	 * A 0..1 volume slider that shows a percentage and passes each applied value to a callback.
	 */
	private static final class DeviceSlider extends AbstractSliderButton {
		private final DoubleConsumer changed;

		private DeviceSlider(
				final int x,
				final int y,
				final int width,
				final double value,
				final DoubleConsumer changed
		) {
			// The starting value is clamped so a stored volume outside 0..1 cannot place the
			// handle off the track.
			super(x, y, width, 20, Component.empty(), Math.clamp(value, 0D, 1D));
			this.changed = changed;
			// The label must be set here because the super constructor receives an empty message.
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			// The value is shown as a rounded percentage, so 0.375 displays as 38.
			setMessage(Component.translatable(
					"screen.automobility_autoradio.speaker.volume",
					Math.round(value * 100)
			));
		}

		@Override
		protected void applyValue() {
			// Called by the slider base class when the value changes, forwarding the raw value to
			// the screen's lambda.
			changed.accept(value);
		}
	}
}
