package dev.dorletix.automobility.autoradio.client;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The one place that reads and sets the game's current screen, so a host change touches one file. */
public final class MinecraftScreenCompat {
    private MinecraftScreenCompat() {
    }

    /** Null when no screen is open. */
    public static Screen screen(Minecraft client) {
        return Objects.requireNonNull(client, "client").screen;
    }

    /** A null screen closes the open one. */
    public static void setScreen(Minecraft client, Screen screen) {
        Objects.requireNonNull(client, "client").setScreen(screen);
    }
}
