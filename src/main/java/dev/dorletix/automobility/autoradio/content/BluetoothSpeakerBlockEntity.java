/*
 * Holds a placed speaker's owner, its settings and a revision counter, and decides who may change
 * which settings. Server-side callers use claimIfNeeded, applySettings and rememberPlayback.
 * Ownership and settings changes go through changedAndSync, which marks the entity for saving,
 * sends it to clients and re-checks the redstone gate. Playback and redstone status are mirrored
 * into the block state's ENABLED and STATUS properties, which drive the comparator output. The
 * same fields are saved with the world and carried on the dropped item as custom data under
 * DATA_ROOT.
 */
package dev.dorletix.automobility.autoradio.content;

import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;

public final class BluetoothSpeakerBlockEntity extends BlockEntity {
    /**
     * Nests all speaker fields in one compound inside the item's custom data;
     * applyImplicitComponents reads only this compound back.
     */
    private static final String DATA_ROOT = "AutomobilityAutoradioSpeaker";
    /**
     * Written as "Schema" into the item payload; the loading code here never reads it.
     */
    private static final int DATA_SCHEMA = 1;

    /**
     * Null means unclaimed: canManage then admits every player, and claimIfNeeded gives the
     * speaker to the next player passed in.
     */
    private UUID ownerId;
    private String ownerName = "";
    /**
     * Token that editors must echo back to applySettings. It rises on accepted settings edits,
     * station changes and owner renames, but not on the first claim.
     */
    private long revision;
    private SpeakerSettings settings = SpeakerSettings.defaults();

    public BluetoothSpeakerBlockEntity(BlockPos position, BlockState state) {
        super(AutoradioContent.BLUETOOTH_SPEAKER_BLOCK_ENTITY, position, state);
    }

    public long revision() {
        return revision;
    }

    public @Nullable UUID ownerId() {
        return ownerId;
    }

    public String ownerName() {
        return ownerName;
    }

    public SpeakerSettings settings() {
        return settings;
    }

    /**
     * True for the owner, for players with gamemaster permission, and for every player while the
     * speaker is unclaimed.
     */
    public boolean canManage(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return ownerId == null || ownerId.equals(player.getUUID())
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Managers may always control; other players are judged by the access mode, so a PRIVATE
     * speaker admits only managers.
     */
    public boolean canControl(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        if (canManage(player)) {
            return true;
        }
        return switch (settings.accessMode()) {
            case PUBLIC -> true;
            case PRIVATE -> false;
            case TEAM -> ownerIsAlliedTo(player);
        };
    }

    /**
     * Uses the live team of an online owner; an offline owner's team is looked up by stored
     * scoreboard name. Either way the player must be on that exact team, and an unclaimed speaker
     * or a missing name yields false.
     */
    private boolean ownerIsAlliedTo(ServerPlayer player) {
        if (level == null || ownerId == null) {
            return false;
        }
        ServerPlayer onlineOwner = level.getServer().getPlayerList().getPlayer(ownerId);
        PlayerTeam ownerTeam = onlineOwner != null
                ? onlineOwner.getTeam()
                : ownerName.isEmpty() ? null
                : level.getScoreboard().getPlayersTeam(ownerName);
        return ownerTeam != null && player.getTeam() == ownerTeam;
    }

    /**
     * A first claim stores the id and name without raising the revision. A known owner whose
     * scoreboard name changed only gets the name refreshed, which does raise it.
     */
    public void claimIfNeeded(ServerPlayer player) {
        if (ownerId == null) {
            ownerId = player.getUUID();
            ownerName = player.getScoreboardName();
            changedAndSync();
        } else if (ownerId.equals(player.getUUID()) && !ownerName.equals(player.getScoreboardName())) {
            ownerName = player.getScoreboardName();
            revision++;
            changedAndSync();
        }
    }

    /**
     * Returns false only for a stale revision or a player without control. For example, if the
     * client read revision 4 and another edit already raised it to 5, the request is refused and
     * nothing changes.
     */
    public boolean applySettings(ServerPlayer player, long expectedRevision, SpeakerSettings requested) {
        Objects.requireNonNull(requested, "requested");
        // Reject edits made against an outdated view of the settings.
        if (expectedRevision != revision || !canControl(player)) return false;
        // Players who may only control the speaker can change volume and station, nothing else.
        SpeakerSettings accepted = canManage(player)
                ? requested
                : new SpeakerSettings(
                        settings.displayName(),
                        requested.volume(),
                        settings.audibleRadiusBlocks(),
                        settings.accessMode(),
                        settings.redstoneMode(),
                        requested.stationId());
        // Identical settings count as success without raising the revision, so other clients
        // holding the current revision stay valid.
        if (accepted.equals(settings)) return true;
        settings = accepted;
        revision++;
        changedAndSync();
        return true;
    }

    /**
     * Records the station the speaker is tuned to and sets STATUS: PLAYING while playing, OFF when
     * stopped with an empty normalized station, otherwise READY.
     */
    public void rememberPlayback(String stationId, boolean playing) {
        String normalized = SpeakerSettings.normalizeStation(stationId);
        if (!normalized.equals(settings.stationId())) {
            settings = new SpeakerSettings(
                    settings.displayName(),
                    settings.volume(),
                    settings.audibleRadiusBlocks(),
                    settings.accessMode(),
                    settings.redstoneMode(),
                    normalized);
            revision++;
            changedAndSync();
        }
        setVisualState(playing ? SpeakerVisualState.PLAYING
                : normalized.isEmpty() ? SpeakerVisualState.OFF : SpeakerVisualState.READY);
    }

    /**
     * With no level attached, playback is allowed; otherwise the redstone mode decides from the
     * current neighbour signal.
     */
    public boolean playbackAllowed() {
        if (level == null) return true;
        return settings.redstoneMode().allowsPlayback(level.hasNeighborSignal(worldPosition));
    }

    /**
     * Writes the block state only when ENABLED differs from the computed value, so repeated calls
     * are cheap. Disabling demotes a PLAYING status to READY.
     */
    public void refreshRedstoneState() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        boolean enabled = playbackAllowed();
        BlockState current = getBlockState();
        if (!current.hasProperty(BluetoothSpeakerBlock.ENABLED)
                || current.getValue(BluetoothSpeakerBlock.ENABLED) == enabled) return;
        SpeakerVisualState visual = current.getValue(BluetoothSpeakerBlock.STATUS);
        if (!enabled && visual == SpeakerVisualState.PLAYING) visual = SpeakerVisualState.READY;
        // Flag 3 notifies neighbours and sends the new state to clients.
        serverLevel.setBlock(worldPosition, current
                .setValue(BluetoothSpeakerBlock.ENABLED, enabled)
                .setValue(BluetoothSpeakerBlock.STATUS, visual), 3);
        // Comparators are notified because STATUS, and with it the output signal, may have
        // changed.
        serverLevel.updateNeighbourForOutputSignal(worldPosition, current.getBlock());
    }

    /**
     * Maps STATUS to comparator strength: 0 when off, 1 when ready, 15 when playing.
     */
    public int comparatorSignal() {
        return switch (getBlockState().getValue(BluetoothSpeakerBlock.STATUS)) {
            case OFF -> 0;
            case READY -> 1;
            case PLAYING -> 15;
        };
    }

    private void setVisualState(SpeakerVisualState visual) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        BlockState current = getBlockState();
        if (current.getValue(BluetoothSpeakerBlock.STATUS) == visual) return;
        // Read before setBlock so the old and new strengths can be compared; READY to PLAYING goes
        // from 1 to 15 and triggers a neighbour update.
        int previousSignal = comparatorSignal();
        serverLevel.setBlock(worldPosition, current.setValue(BluetoothSpeakerBlock.STATUS, visual), 3);
        if (previousSignal != comparatorSignal()) {
            serverLevel.updateNeighbourForOutputSignal(worldPosition, current.getBlock());
        }
    }

    /**
     * blockChanged queues the block entity for resending to tracking clients. The redstone gate is
     * re-checked because the redstone mode may just have changed.
     */
    private void changedAndSync() {
        setChanged();
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.getChunkSource().blockChanged(worldPosition);
            refreshRedstoneState();
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing or malformed stored owner parses to null, which leaves the speaker unclaimed.
        ownerId = parseUuid(input.getStringOr("Owner", ""));
        ownerName = input.getStringOr("OwnerName", "");
        // A negative stored revision is raised to 0.
        revision = Math.max(0L, input.getLongOr("SettingsRevision", 0L));
        settings = readSettings(
                input.getStringOr("DisplayName", ""),
                input.getFloatOr("Volume", SpeakerSettings.DEFAULT_VOLUME),
                input.getIntOr("AudibleRadius", SpeakerSettings.DEFAULT_RADIUS_BLOCKS),
                input.getIntOr("AccessMode", SpeakerAccessMode.PUBLIC.ordinal()),
                input.getIntOr("RedstoneMode", SpeakerRedstoneMode.IGNORE.ordinal()),
                input.getStringOr("Station", ""));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Owner fields are left out when absent; loading then falls back to null and an empty
        // name.
        if (ownerId != null) output.putString("Owner", ownerId.toString());
        if (!ownerName.isEmpty()) output.putString("OwnerName", ownerName);
        output.putLong("SettingsRevision", revision);
        writeSettings(output, settings);
    }

    /**
     * Runs when the block is placed from an item. Without custom data an empty compound is read,
     * giving default settings and an unclaimed speaker. The item's custom name overrides any
     * stored DisplayName.
     */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Component itemName = components.get(DataComponents.CUSTOM_NAME);
        CustomData customData = components.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = customData == null
                ? new CompoundTag()
                : customData.copyTag().getCompoundOrEmpty(DATA_ROOT);
        ownerId = parseUuid(root.getStringOr("Owner", ""));
        ownerName = root.getStringOr("OwnerName", "");
        revision = Math.max(0L, root.getLongOr("SettingsRevision", 0L));
        settings = readSettings(
                itemName == null ? root.getStringOr("DisplayName", "") : itemName.getString(),
                root.getFloatOr("Volume", SpeakerSettings.DEFAULT_VOLUME),
                root.getIntOr("AudibleRadius", SpeakerSettings.DEFAULT_RADIUS_BLOCKS),
                root.getIntOr("AccessMode", SpeakerAccessMode.PUBLIC.ordinal()),
                root.getIntOr("RedstoneMode", SpeakerRedstoneMode.IGNORE.ordinal()),
                root.getStringOr("Station", ""));
    }

    /**
     * Writes the same fields as saveAdditional plus "Schema" under DATA_ROOT. A custom name is set
     * only when the display name is non-empty.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        CompoundTag payload = new CompoundTag();
        payload.putInt("Schema", DATA_SCHEMA);
        if (ownerId != null) payload.putString("Owner", ownerId.toString());
        if (!ownerName.isEmpty()) payload.putString("OwnerName", ownerName);
        payload.putLong("SettingsRevision", revision);
        writeSettings(payload, settings);
        CompoundTag root = new CompoundTag();
        root.put(DATA_ROOT, payload);
        components.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        if (!settings.displayName().isEmpty()) {
            components.set(DataComponents.CUSTOM_NAME, Component.literal(settings.displayName()));
        }
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data, including owner and settings, not just a subset.
        return saveWithoutMetadata(registries);
    }

    /**
     * Clamps volume to 0..1 (a stored 1.7 becomes 1.0) and radius to the allowed block range. If
     * building the settings throws IllegalArgumentException, every field falls back to defaults,
     * valid ones included.
     */
    private static SpeakerSettings readSettings(String name, float volume, int radius,
            int accessId, int redstoneId, String stationId) {
        try {
            return new SpeakerSettings(
                    name,
                    Math.clamp(volume, 0.0F, 1.0F),
                    Math.clamp(radius, SpeakerSettings.MIN_RADIUS_BLOCKS, SpeakerSettings.MAX_RADIUS_BLOCKS),
                    SpeakerAccessMode.byId(accessId),
                    SpeakerRedstoneMode.byId(redstoneId),
                    stationId);
        } catch (IllegalArgumentException invalid) {
            return SpeakerSettings.defaults();
        }
    }

    /**
     * Access and redstone modes are stored by ordinal, matching the ordinal defaults used when
     * reading. The keys must match loadAdditional.
     */
    private static void writeSettings(ValueOutput output, SpeakerSettings value) {
        output.putString("DisplayName", value.displayName());
        output.putFloat("Volume", value.volume());
        output.putInt("AudibleRadius", value.audibleRadiusBlocks());
        output.putInt("AccessMode", value.accessMode().ordinal());
        output.putInt("RedstoneMode", value.redstoneMode().ordinal());
        output.putString("Station", value.stationId());
    }

    /**
     * Same keys as the ValueOutput overload, for the item payload; the two must stay in step with
     * each other and with applyImplicitComponents.
     */
    private static void writeSettings(CompoundTag output, SpeakerSettings value) {
        output.putString("DisplayName", value.displayName());
        output.putFloat("Volume", value.volume());
        output.putInt("AudibleRadius", value.audibleRadiusBlocks());
        output.putInt("AccessMode", value.accessMode().ordinal());
        output.putInt("RedstoneMode", value.redstoneMode().ordinal());
        output.putString("Station", value.stationId());
    }

    /**
     * Null, blank or malformed text yields null instead of throwing.
     */
    private static @Nullable UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
