package dev.dorletix.automobility.autoradio;

import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.network.AutoradioNetworking;
import dev.dorletix.automobility.autoradio.server.AutoradioServer;

import java.util.Objects;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

/** Common entrypoint: content, payload types and the server side of the shared radio. */
public final class AutomobilityAutoradio implements ModInitializer {
    public static final String MOD_ID = "automobility_autoradio";

    /**
     * Every id the mod registers lives in its own namespace.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, Objects.requireNonNull(path, "path"));
    }

    @Override
    public void onInitialize() {
        AutoradioContent.register();
        // Payload types come before any receiver, on either side, is registered against them.
        AutoradioNetworking.registerPayloads();
        AutoradioServer.register();
    }
}
