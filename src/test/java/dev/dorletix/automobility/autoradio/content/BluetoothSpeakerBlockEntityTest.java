/*
 * Drives BluetoothSpeakerBlockEntity directly on one server started once for the class, with no
 * client. Each test places a new speaker at its own x position (10, 20, 30, …), so no two tests
 * share a block. Players are made by name, and online ones go into the player list and the
 * overworld. Players and scoreboard teams stay on the shared server between tests, so each test
 * uses its own names. The tests cover who may manage or control a speaker, the settings revision,
 * redstone gating of the block state, saved NBT and item components.
 */
package dev.dorletix.automobility.autoradio.content;

import static dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode.PRIVATE;
import static dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode.PUBLIC;
import static dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode.TEAM;
import static dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode.IGNORE;
import static dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode.MUTE_WHEN_POWERED;
import static dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode.REQUIRE_POWER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BluetoothSpeakerBlockEntityTest {
    /**
     * Baseline settings in constructor order: name, volume, radius in blocks, access, redstone
     * mode and station.
     */
    private static final SpeakerSettings KITCHEN =
            new SpeakerSettings("Kitchen", 0.5F, 16, PUBLIC, IGNORE, "jazz");

    @TempDir
    static Path gameDir;
    private static MinecraftServer server;
    private static ServerLevel level;
    /**
     * Position counter for place(); the pre-increment makes the first speaker sit at x = 10.
     */
    private static int placed;

    @BeforeAll
    static void startServer() throws IOException {
        server = new MinecraftServer(gameDir, 0);
        server.start();
        level = server.overworld();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static BluetoothSpeakerBlockEntity place() {
        BlockPos pos = new BlockPos(10 * ++placed, 64, 0);
        // Flags 3 combine a neighbour update with sending the change to clients.
        level.setBlock(pos, AutoradioContent.BLUETOOTH_SPEAKER.defaultBlockState(), 3);
        // The cast relies on the speaker block creating its block entity when it is set.
        return (BluetoothSpeakerBlockEntity) level.getBlockEntity(pos);
    }

    /** A player of that name; online ones are in the player list and the overworld. */
    private static ServerPlayer player(String name, UUID id, boolean online) {
        // Offline players are built but never added to the player list or the level; the speaker
        // still sees the name on their profile.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        if (online) {
            server.getPlayerList().add(player);
            level.addFreshEntity(player);
        }
        return player;
    }

    private static ServerPlayer join(String name) {
        // The UUID is derived from the name, so the same name always gives the same id.
        return player(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), true);
    }

    private static SpeakerSettings with(SpeakerSettings base, SpeakerAccessMode access, SpeakerRedstoneMode redstone) {
        // Copies base and replaces only access and redstone mode.
        return new SpeakerSettings(base.displayName(), base.volume(), base.audibleRadiusBlocks(), access, redstone, base.stationId());
    }

    private static void manage(BluetoothSpeakerBlockEntity speaker, ServerPlayer owner, SpeakerSettings settings) {
        // Passing the current revision means the update is never rejected as stale; the assertion
        // checks that it was accepted.
        assertTrue(speaker.applySettings(owner, speaker.revision(), settings));
    }

    private static SpeakerVisualState status(BluetoothSpeakerBlockEntity speaker) {
        // STATUS and ENABLED are read from the block state in the level, so they check that the
        // entity pushed its state out.
        return level.getBlockState(speaker.getBlockPos()).getValue(BluetoothSpeakerBlock.STATUS);
    }

    private static boolean enabled(BluetoothSpeakerBlockEntity speaker) {
        return level.getBlockState(speaker.getBlockPos()).getValue(BluetoothSpeakerBlock.ENABLED);
    }

    @Test
    void ownerGamemasterAndAccessModesDecideWhoControls() {
        BluetoothSpeakerBlockEntity speaker = place();
        ServerPlayer owner = join("Owner1");
        ServerPlayer guest = join("Guest1");
        // An unclaimed speaker lets anyone manage it.
        assertTrue(speaker.canManage(guest));
        speaker.claimIfNeeded(owner);
        // The first claim wins, and the guest's later claim changes nothing.
        speaker.claimIfNeeded(guest);
        assertEquals(owner.getUUID(), speaker.ownerId());
        assertTrue(speaker.canManage(owner));
        assertFalse(speaker.canManage(guest));
        // Access starts public, so the guest may control the speaker without managing it.
        assertTrue(speaker.canControl(guest));

        manage(speaker, owner, with(KITCHEN, PRIVATE, IGNORE));
        assertFalse(speaker.canControl(guest));
        assertFalse(speaker.applySettings(guest, speaker.revision(), KITCHEN));
        // An operator may manage even a private speaker, and once deopped the guest is refused
        // again.
        server.getPlayerList().setOp(guest.getUUID(), true);
        assertTrue(speaker.canManage(guest));
        server.getPlayerList().setOp(guest.getUUID(), false);
        assertFalse(speaker.canControl(guest));
    }

    @Test
    void teamAccessUsesTheOnlineOwnersTeamElseTheStoredName() {
        BluetoothSpeakerBlockEntity speaker = place();
        UUID ownerId = UUID.randomUUID();
        // A random id with the owner offline under OldName, so team lookup can rest only on the
        // owner name the speaker stored.
        ServerPlayer owner = player("OldName", ownerId, false);
        ServerPlayer guest = join("Guest2");
        speaker.claimIfNeeded(owner);
        manage(speaker, owner, with(KITCHEN, TEAM, IGNORE));
        Scoreboard scoreboard = server.getScoreboard();
        assertFalse(speaker.canControl(guest));
        scoreboard.addPlayerToTeam("OldName", scoreboard.getOrCreatePlayerTeam("red"));
        scoreboard.addPlayerToTeam("Guest2", scoreboard.getOrCreatePlayerTeam("red"));
        assertTrue(speaker.canControl(guest));

        // The same UUID comes online as NewName, and its team, blue, takes over from red, the team
        // of the stored name.
        player("NewName", ownerId, true);
        scoreboard.addPlayerToTeam("NewName", scoreboard.getOrCreatePlayerTeam("blue"));
        assertFalse(speaker.canControl(guest));
        scoreboard.addPlayerToTeam("Guest2", scoreboard.getOrCreatePlayerTeam("blue"));
        assertTrue(speaker.canControl(guest));
    }

    @Test
    void revisionsMoveOnlyWithRealChanges() {
        BluetoothSpeakerBlockEntity speaker = place();
        UUID ownerId = UUID.randomUUID();
        ServerPlayer owner = player("Owner3", ownerId, true);
        ServerPlayer guest = join("Guest3");
        speaker.claimIfNeeded(owner);
        // A fresh claim leaves the revision at 0.
        assertEquals(0L, speaker.revision());
        // Only the current revision is accepted: 1 is refused at revision 0, 0 is accepted and
        // moves it to 1, and equal settings at revision 1 are accepted without moving it.
        assertFalse(speaker.applySettings(owner, 1L, KITCHEN));
        assertTrue(speaker.applySettings(owner, 0L, KITCHEN));
        assertTrue(speaker.applySettings(owner, 1L, KITCHEN));
        assertEquals(1L, speaker.revision());
        assertEquals(KITCHEN, speaker.settings());

        // A guest's request keeps the owner's name, radius, access and redstone mode and takes
        // only volume 0.2 and station rock, which is a real change, so the revision becomes 2.
        assertTrue(speaker.applySettings(guest, 1L,
                new SpeakerSettings("Mine", 0.2F, 64, PRIVATE, REQUIRE_POWER, "rock")));
        assertEquals(new SpeakerSettings("Kitchen", 0.2F, 16, PUBLIC, IGNORE, "rock"),
                speaker.settings());
        assertEquals(2L, speaker.revision());

        // A claim by the same UUID under a new name updates the stored name and moves the revision
        // to 3, even for an offline player.
        speaker.claimIfNeeded(player("Owner3b", ownerId, false));
        assertEquals("Owner3b", speaker.ownerName());
        assertEquals(3L, speaker.revision());

        // The same station while playing changes no settings, so the revision stays 3; the status
        // is PLAYING and the comparator gives 15.
        speaker.rememberPlayback("rock", true);
        assertEquals(3L, speaker.revision());
        assertEquals(SpeakerVisualState.PLAYING, status(speaker));
        assertEquals(15, speaker.comparatorSignal());
        // The station is trimmed to pop, a new value that moves the revision to 4; a station that
        // is not playing gives comparator 1.
        speaker.rememberPlayback(" pop ", false);
        assertEquals("pop", speaker.settings().stationId());
        assertEquals(4L, speaker.revision());
        assertEquals(1, speaker.comparatorSignal());
        // An empty station that is not playing gives OFF and comparator 0.
        speaker.rememberPlayback("", false);
        assertEquals(SpeakerVisualState.OFF, status(speaker));
        assertEquals(0, speaker.comparatorSignal());
    }

    @Test
    void redstoneModesGatePlaybackAndTheBlockState() {
        BluetoothSpeakerBlockEntity speaker = place();
        ServerPlayer owner = join("Owner4");
        BlockPos pos = speaker.getBlockPos();
        speaker.claimIfNeeded(owner);
        manage(speaker, owner, with(KITCHEN, PUBLIC, REQUIRE_POWER));
        // With REQUIRE_POWER and no power, playback is refused and ENABLED is false in the block
        // state.
        assertFalse(speaker.playbackAllowed());
        assertFalse(enabled(speaker));
        level.setPowered(pos, true);
        // Called after powering so the entity reads the new power before the checks.
        speaker.refreshRedstoneState();
        assertTrue(speaker.playbackAllowed());
        assertTrue(enabled(speaker));

        speaker.rememberPlayback("jazz", true);
        // Switching to MUTE_WHEN_POWERED while powered disables the speaker, and the status shows
        // READY.
        manage(speaker, owner, with(KITCHEN, PUBLIC, MUTE_WHEN_POWERED));
        assertFalse(enabled(speaker));
        assertEquals(SpeakerVisualState.READY, status(speaker));
        // There is no refresh call here, yet playback is allowed again once power goes off.
        level.setPowered(pos, false);
        assertTrue(speaker.playbackAllowed());
        // An entity not placed in any level, with default settings, allows playback.
        assertTrue(new BluetoothSpeakerBlockEntity(pos, AutoradioContent.BLUETOOTH_SPEAKER.defaultBlockState()).playbackAllowed());
    }

    @Test
    void savedDataRoundTripsAndBadValuesLoadSafely() {
        BluetoothSpeakerBlockEntity speaker = place();
        ServerPlayer owner = join("Owner5");
        speaker.claimIfNeeded(owner);
        manage(speaker, owner, with(KITCHEN, TEAM, MUTE_WHEN_POWERED));
        CompoundTag saved = new CompoundTag();
        // Saving and then loading into a new entity at the same position must keep owner, name,
        // revision 1 and settings.
        speaker.saveAdditional(saved);
        BluetoothSpeakerBlockEntity loaded = new BluetoothSpeakerBlockEntity(speaker.getBlockPos(), speaker.getBlockState());
        loaded.loadAdditional(saved);
        assertEquals(owner.getUUID(), loaded.ownerId());
        assertEquals("Owner5", loaded.ownerName());
        assertEquals(1L, loaded.revision());
        assertEquals(speaker.settings(), loaded.settings());

        // Each bad value is handled on its own: the owner becomes null, revision −5 becomes 0,
        // volume 3 becomes 1, radius 100 becomes 64, and unknown access and redstone indices
        // become PUBLIC and IGNORE. The station is trimmed, and a missing DisplayName reads as
        // empty.
        CompoundTag bad = new CompoundTag();
        bad.putString("Owner", "not-a-uuid");
        bad.putLong("SettingsRevision", -5L);
        bad.putFloat("Volume", 3.0F);
        bad.putInt("AudibleRadius", 100);
        bad.putInt("AccessMode", 9);
        bad.putInt("RedstoneMode", -1);
        bad.putString("Station", " rock ");
        loaded.loadAdditional(bad);
        assertNull(loaded.ownerId());
        assertEquals(0L, loaded.revision());
        assertEquals(new SpeakerSettings("", 1.0F, 64, PUBLIC, IGNORE, "rock"),
                loaded.settings());
        // A name with a line break makes all settings fall back to defaults, not just the name.
        bad.putString("DisplayName", "two\nlines");
        loaded.loadAdditional(bad);
        assertEquals(SpeakerSettings.defaults(), loaded.settings());
    }

    @Test
    void itemComponentsCarryTheSpeakerAndItsName() {
        BluetoothSpeakerBlockEntity speaker = place();
        ServerPlayer owner = join("Owner6");
        speaker.claimIfNeeded(owner);
        manage(speaker, owner, with(KITCHEN, PRIVATE, REQUIRE_POWER));
        DataComponentMap.Builder collected = DataComponentMap.builder();
        // The speaker writes its name as CUSTOM_NAME and its other state into CUSTOM_DATA.
        speaker.collectImplicitComponents(collected);
        DataComponentMap components = collected.build();
        assertEquals("Kitchen", components.get(DataComponents.CUSTOM_NAME).getString());
        CustomData data = components.get(DataComponents.CUSTOM_DATA);

        BluetoothSpeakerBlockEntity dropped = place();
        // Applying those components to another speaker restores owner, owner name, revision and
        // settings.
        dropped.applyImplicitComponents(components);
        assertEquals(owner.getUUID(), dropped.ownerId());
        assertEquals("Owner6", dropped.ownerName());
        assertEquals(speaker.revision(), dropped.revision());
        assertEquals(speaker.settings(), dropped.settings());

        // CUSTOM_NAME overrides the name held in the data, and it is trimmed.
        dropped.applyImplicitComponents(DataComponentMap.builder()
                .set(DataComponents.CUSTOM_DATA, data).set(DataComponents.CUSTOM_NAME, Component.literal(" Garage ")).build());
        assertEquals("Garage", dropped.settings().displayName());
        // An empty map resets owner and settings to defaults, and with those settings no
        // CUSTOM_NAME is collected.
        dropped.applyImplicitComponents(DataComponentMap.builder().build());
        assertNull(dropped.ownerId());
        assertEquals(SpeakerSettings.defaults(), dropped.settings());
        DataComponentMap.Builder unnamed = DataComponentMap.builder();
        dropped.collectImplicitComponents(unnamed);
        assertNull(unnamed.build().get(DataComponents.CUSTOM_NAME));
    }
}
