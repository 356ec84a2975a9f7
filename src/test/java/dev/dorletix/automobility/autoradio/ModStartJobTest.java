/*
 * Starts a server and a joined client through GameHarness, then checks that both sides registered
 * the mod. It checks the sixteen speaker variants, the block entity type, a payload the client may
 * send, the client controller and library, an F7 key mapping and the hud command. The try block
 * closes the harness even when an assertion fails.
 */
package dev.dorletix.automobility.autoradio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRequestPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartJobTest {
    @Test
    void bothEntryPointsRegisterTheModAndTheClientJoins(@TempDir Path gameDir) throws Exception {
        try (GameHarness game = new GameHarness(gameDir, "Alice")) {
            assertEquals(16, AutoradioContent.speakerVariants().size());
            for (var variant : AutoradioContent.speakerVariants()) {
                // Key then value: a block registered under another key, or not at all, would not
                // come back as the same object.
                assertEquals(variant.block(), BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.BLOCK.getKey(variant.block())));
                assertTrue(AutoradioContent.isBluetoothSpeaker(variant.block().defaultBlockState()));
            }
            assertNotNull(AutoradioContent.BLUETOOTH_SPEAKER_BLOCK_ENTITY);
            // The server registered its receivers, so the client may send to it.
            assertTrue(ClientPlayNetworking.canSend(SpeakerSettingsRequestPayload.TYPE));
            assertNotNull(AutomobilityAutoradioClient.radioController());
            assertNotNull(AutomobilityAutoradioClient.customLibrary());
            assertTrue(KeyMapping.all().stream().anyMatch(key -> key.saveString().equals("key.keyboard.f7")));
            // run returns only the lines printed since it was called, so index 0 is the reply to
            // hud.
            assertEquals("hud none", game.run("hud").get(0));
        }
    }
}
