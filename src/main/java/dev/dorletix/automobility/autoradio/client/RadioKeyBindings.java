/*
 * Registers the four radio key mappings once and drives them from an end-of-client-tick handler.
 * Each tick, the handler first checks the controls key and the manage-custom key, each of which
 * opens a screen and ends the tick. It then handles the radio wheel key and queued next-track
 * presses. A short press of the wheel key cycles the radio, while holding it for HOLD_TICKS ticks
 * opens RadioWheelScreen. That screen is confirmed on release, or cancelled if the radio becomes
 * unavailable. The static fields wasDown, heldTicks and holdTriggered carry a press across ticks,
 * and reset clears them.
 */
package dev.dorletix.automobility.autoradio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRequestPayload;
import dev.dorletix.automobility.autoradio.runtime.RadioController;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Client-local radio controls. The wheel is bound by default and can be rebound
 * through Minecraft's controls screen like any other KeyMapping.
 */
public final class RadioKeyBindings {
	/**
	 * Hold length in client ticks before the wheel opens instead of cycling.
	 */
	private static final int HOLD_TICKS = 7;

	private static KeyMapping radioWheel;
	private static KeyMapping nextTrack;
	private static KeyMapping manageCustom;
	private static KeyMapping radioControls;
	/**
	 * Press state for the wheel key, kept between ticks and cleared by reset.
	 */
	private static boolean wasDown;
	private static boolean holdTriggered;
	private static int heldTicks;

	private RadioKeyBindings() {
	}

	public static void register() {
		// Calling register more than once does nothing, since radioWheel is set on the first call.
		if (radioWheel != null) return;
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath("automobility_autoradio", "autoradio")
		);
		// The default next-track key is F8 when a mod with id "voicechat" is loaded, and N
		// otherwise.
		int nextTrackKey = FabricLoader.getInstance().isModLoaded("voicechat")
				? GLFW.GLFW_KEY_F8
				: GLFW.GLFW_KEY_N;
		radioWheel = register(
				"key.automobility_autoradio.radio_wheel",
				GLFW.GLFW_KEY_F7,
				category
		);
		nextTrack = register("key.automobility_autoradio.next_track", nextTrackKey, category);
		manageCustom = register("key.automobility_autoradio.manage_custom", GLFW.GLFW_KEY_F9, category);
		radioControls = register("key.automobility_autoradio.radio_controls", GLFW.GLFW_KEY_F12, category);
		// tick uses the mappings without null checks, so it must only be registered here after
		// they exist.
		ClientTickEvents.END_CLIENT_TICK.register(RadioKeyBindings::tick);
	}

	public static boolean matchesRadioWheel(final KeyEvent event) {
		return radioWheel != null && radioWheel.matches(event);
	}

	public static boolean matchesRadioWheel(final MouseButtonEvent event) {
		return radioWheel != null && radioWheel.matchesMouse(event);
	}

	public static Component radioWheelKeyMessage() {
		// Before registration, this reports the wheel's default key.
		return radioWheel == null ? Component.literal("F7") : radioWheel.getTranslatedKeyMessage();
	}

	public static boolean radioWheelIsBound() {
		// An unregistered wheel counts as bound.
		return radioWheel == null || !radioWheel.isUnbound();
	}

	private static KeyMapping register(
			final String key,
			final int defaultKey,
			final KeyMapping.Category category
	) {
		return KeyMappingHelper.registerKeyMapping(new KeyMapping(
				key,
				InputConstants.Type.KEYSYM,
				defaultKey,
				category
		));
	}

	private static void tick(final Minecraft client) {
		RadioController controller = AutomobilityAutoradioClient.radioController();
		// The && short-circuit means this key's clicks are only consumed when a player exists and
		// no screen is open. Presses made otherwise stay queued.
		if (client.player != null
				&& MinecraftScreenCompat.screen(client) == null
				&& radioControls.consumeClick()) {
			ClientRadioHostTracker hosts = AutomobilityAutoradioClient.radioHosts();
			RadioEmitterAnchor emitter = hosts.current(client);
			// Clears any wheel hold in progress so it does not continue once this screen has
			// opened.
			reset(false);
			if (emitter == null) return;
			if (emitter.kind() == RadioEmitterKind.PLACED_SPEAKER) {
				// For a placed speaker the server is asked for its settings, but only if it
				// accepts that payload. Otherwise nothing happens.
				if (ClientPlayNetworking.canSend(SpeakerSettingsRequestPayload.TYPE)) {
					ClientPlayNetworking.send(new SpeakerSettingsRequestPayload(emitter.packedBlockPosition()));
				}
			} else {
				MinecraftScreenCompat.setScreen(client, new RadioDeviceScreen(
						controller,
						hosts,
						AutomobilityAutoradioClient.radioPreferences(),
						emitter
				));
			}
			return;
		}
		if (client.player != null
				&& MinecraftScreenCompat.screen(client) == null
				&& manageCustom.consumeClick()) {
			reset(false);
			MinecraftScreenCompat.setScreen(client, new CustomStationScreen(
					AutomobilityAutoradioClient.customLibrary(),
					AutomobilityAutoradioClient.sharedAudioConsent()
			));
			return;
		}

		// Wheel clicks and next-track presses are drained here on every remaining path, so presses
		// made while the wheel is open or the radio is unavailable are discarded rather than
		// replayed later.
		boolean radioAvailable = AutomobilityAutoradioClient.radioHosts().available(client);
		boolean clicked = radioWheel.consumeClick();
		int requestedTrackSkips = consumeClicks(nextTrack);
		boolean down = isDown(client, radioWheel);

		// While the wheel is open, releasing the key confirms the choice and losing the radio
		// cancels it.
		if (MinecraftScreenCompat.screen(client) instanceof RadioWheelScreen wheel) {
			if (!radioAvailable) {
				wheel.cancelAndClose();
			} else if (!down) {
				wheel.confirmAndClose();
			}
			return;
		}

		// wasDown is set to the key's current state, so a key still held here is not later taken
		// for a fresh tap. If it stays held, counting toward the hold threshold restarts from
		// zero.
		if (!radioAvailable || MinecraftScreenCompat.screen(client) != null) {
			reset(down);
			return;
		}

		// A click whose press and release both fell between ticks is never seen as down, so it
		// cycles once here.
		if (clicked && !down && !wasDown) {
			ClientRadioControls.cycle(client);
			reset(false);
			return;
		}

		while (requestedTrackSkips-- > 0) ClientRadioControls.next(client);

		// The hold count restarts on a new press. On the seventh held tick the wheel opens, and
		// only once per press. From the next tick the wheel screen branch above takes over.
		if (down) {
			if (!wasDown) {
				heldTicks = 0;
				holdTriggered = false;
			}
			heldTicks++;
			wasDown = true;
			if (!holdTriggered && heldTicks >= HOLD_TICKS) {
				holdTriggered = true;
				ClientRadioControls.prepare(client);
				MinecraftScreenCompat.setScreen(client, new RadioWheelScreen(controller));
			}
		} else {
			// A release before the threshold counts as a tap and cycles. A release after the wheel
			// opened is handled by the wheel branch instead.
			if (wasDown && !holdTriggered) ClientRadioControls.cycle(client);
			reset(false);
		}
	}

	/**
	 * If the mapping does not report itself down, the bound key is parsed from its saved string
	 * and polled on the window directly, using GLFW for mouse buttons. Other input types count as
	 * up.
	 */
	private static boolean isDown(final Minecraft client, final KeyMapping mapping) {
		if (mapping == null || mapping.isUnbound()) return false;
		if (mapping.isDown()) return true;
		InputConstants.Key key = InputConstants.getKey(mapping.saveString());
		if (key.getType() == InputConstants.Type.KEYSYM) {
			return InputConstants.isKeyDown(client.getWindow(), key.getValue());
		}
		if (key.getType() == InputConstants.Type.MOUSE) {
			return GLFW.glfwGetMouseButton(client.getWindow().handle(), key.getValue())
					== GLFW.GLFW_PRESS;
		}
		return false;
	}

	/**
	 * Drains the mapping's queued clicks and returns how many there were.
	 */
	private static int consumeClicks(final KeyMapping mapping) {
		int clicks = 0;
		while (mapping.consumeClick()) clicks++;
		return clicks;
	}

	private static void reset(final boolean currentDown) {
		wasDown = currentDown;
		heldTicks = 0;
		holdTriggered = false;
	}
}
