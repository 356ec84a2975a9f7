/*
 * Remembers which placed Bluetooth speaker the client has selected, in which dimension, and the
 * latest settings and revision the server sent for it. Snapshots come in through acceptSettings on
 * a settings packet and through refreshSelectedSettings after the control screen accepts a
 * refresh, while selectPlaced selects a speaker locally before any snapshot arrives. current picks
 * the emitter that radio controls act on, in the order driven automobile, held speaker, then
 * placed selection. It re-checks the placed selection on every call and clears it once it can no
 * longer be valid. Volume and radius use the stored settings only for that exact speaker and fall
 * back to preferences or fixed values otherwise.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlock;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.emitter.SpeakerIdentity;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsPayload;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client-side record of the selected placed speaker and its server-synchronized settings. */
public final class ClientRadioHostTracker {
    /**
     * An 8-block limit, squared so it can be compared with distanceToSqr without a square root.
     * For example, 6 blocks across and 6 up gives 36 + 36 = 72, which is over 64 and so out of
     * range.
     */
    private static final double PLACED_CONTROL_DISTANCE_SQUARED = 8.0D * 8.0D;

    private final ClientRadioPreferences preferences;
    private BlockPos selectedPlacedSpeaker;
    private String selectedDimension;
    /**
     * Holds defaults until a snapshot arrives, and goes back to defaults whenever the selection is
     * cleared.
     */
    private SpeakerSettings selectedSettings = SpeakerSettings.defaults();
    /**
     * Set to 0 by clearPlaced and otherwise taken from the last accepted snapshot.
     */
    private long selectedRevision;

    /**
     * AVAILABLE yields the speaker as the emitter, TEMPORARILY_UNAVAILABLE keeps the selection but
     * yields no emitter, and FORGET clears the selection.
     */
    enum PlacedSelectionDisposition {
        AVAILABLE,
        TEMPORARILY_UNAVAILABLE,
        FORGET
    }

    public ClientRadioHostTracker(ClientRadioPreferences preferences) {
        this.preferences = Objects.requireNonNull(preferences, "preferences");
    }

    public void acceptSettings(Minecraft client, SpeakerSettingsPayload snapshot) {
        if (client.level == null || client.player == null) {
            return;
        }
        // The position arrives packed as a long, and the snapshot is ignored unless the block
        // there is a speaker in the client's current level.
        BlockPos position = BlockPos.of(snapshot.blockPosition());
        if (!AutoradioContent.isBluetoothSpeaker(client.level.getBlockState(position))) {
            return;
        }
        if (!snapshot.canControl()) {
            // Access denied: drop the selection if it points at this speaker.
            if (position.equals(selectedPlacedSpeaker)) {
                clearPlaced();
            }
            client.player.sendOverlayMessage(Component.translatable(
                    "message.automobility_autoradio.speaker_access_denied"
            ));
            return;
        }

        // Compared before the fields are overwritten, so the overlay message appears only when
        // switching speakers and not on every settings update.
        boolean changedSelection = !position.equals(selectedPlacedSpeaker);
        // An immutable copy is stored so later changes to a mutable BlockPos cannot move the
        // selection.
        selectedPlacedSpeaker = position.immutable();
        selectedDimension = client.level.dimension().identifier().toString();
        selectedSettings = snapshot.settings();
        selectedRevision = snapshot.revision();

        if (changedSelection) {
            // A disabled speaker gets the muted message; otherwise the connected message names the
            // radio wheel key when it is bound and uses the unbound variant when it is not.
            Component message = !snapshot.enabled()
                    ? Component.translatable("message.automobility_autoradio.speaker_redstone_muted")
                    : RadioKeyBindings.radioWheelIsBound()
                    ? Component.translatable(
                            "message.automobility_autoradio.speaker_connected",
                            RadioKeyBindings.radioWheelKeyMessage()
                    )
                    : Component.translatable("message.automobility_autoradio.speaker_connected_unbound");
            client.player.sendOverlayMessage(message);
        }
    }

    public void refreshSelectedSettings(String dimensionId, SpeakerSettingsPayload snapshot) {
        BlockPos position = BlockPos.of(snapshot.blockPosition());
        // Applies only to the current selection in its dimension; dimensionId must be non-null
        // because equals is called on it.
        if (!dimensionId.equals(selectedDimension) || !position.equals(selectedPlacedSpeaker)) {
            return;
        }
        // Losing control drops the selection silently, unlike acceptSettings, which also shows the
        // access-denied message.
        if (!snapshot.canControl()) {
            clearPlaced();
            return;
        }
        selectedSettings = snapshot.settings();
        selectedRevision = snapshot.revision();
    }

    /** Selects a placed speaker locally without waiting for a settings snapshot. */
    public void selectPlaced(Minecraft client, BlockPos position) {
        if (client.level == null || client.player == null
                || !AutoradioContent.isBluetoothSpeaker(client.level.getBlockState(position))) {
            return;
        }
        // Another speaker's settings and revision do not carry over; its snapshot replaces the defaults.
        if (!position.equals(selectedPlacedSpeaker)) {
            clearPlaced();
        }
        // Selecting the same speaker again keeps its existing settings and revision.
        selectedPlacedSpeaker = position.immutable();
        selectedDimension = client.level.dimension().identifier().toString();
    }

    /** Returns the driven automobile, then a held speaker, then the selected placed speaker. */
    public RadioEmitterAnchor current(Minecraft client) {
        // With no level or player, the placed selection is cleared rather than kept for later.
        if (client.level == null || client.player == null) {
            clearPlaced();
            return null;
        }

        if (client.player.getVehicle() instanceof AutomobileEntity automobile && automobile.isDriving(client.player)) {
            return RadioEmitterAnchor.automobile(automobile.getUUID(), automobile.getId());
        }

        if (AutoradioContent.isSpeakerHeld(client.player)) {
            return RadioEmitterAnchor.heldSpeaker(client.player.getUUID(), client.player.getId());
        }

        if (selectedPlacedSpeaker == null) {
            return null;
        }

        String dimension = client.level.dimension().identifier().toString();
        boolean sameDimension = dimension.equals(selectedDimension);
        // The chunk check short-circuits when the dimension differs, and blockState stays null for
        // an unloaded chunk, so no block is read from the wrong level.
        boolean chunkLoaded = sameDimension && client.level.isLoaded(selectedPlacedSpeaker);
        BlockState blockState = chunkLoaded ? client.level.getBlockState(selectedPlacedSpeaker) : null;
        boolean speakerPresent = blockState != null && AutoradioContent.isBluetoothSpeaker(blockState);
        boolean inControlRange = client.player.distanceToSqr(Vec3.atCenterOf(selectedPlacedSpeaker))
                <= PLACED_CONTROL_DISTANCE_SQUARED;
        // ENABLED is read only when the block is a speaker, because getValue on a block state
        // without that property would throw.
        boolean enabled = speakerPresent && blockState.getValue(BluetoothSpeakerBlock.ENABLED);

        return switch (resolvePlacedSelection(
                sameDimension,
                chunkLoaded,
                speakerPresent,
                inControlRange,
                enabled
        )) {
            case FORGET -> {
                clearPlaced();
                yield null;
            }
            case TEMPORARILY_UNAVAILABLE -> null;
            case AVAILABLE -> RadioEmitterAnchor.placedSpeaker(
                    SpeakerIdentity.placed(dimension, selectedPlacedSpeaker),
                    selectedPlacedSpeaker.asLong()
            );
        };
    }

    /**
     * The check order matters. A new dimension forgets the selection even if the chunk is
     * unloaded, an unloaded chunk keeps it because presence cannot be checked, and a missing
     * speaker forgets it. Distance and the enabled flag only pause it: a speaker 10 blocks away
     * gives TEMPORARILY_UNAVAILABLE, and it becomes usable again once the player walks back within
     * 8 blocks.
     */
    static PlacedSelectionDisposition resolvePlacedSelection(
            boolean sameDimension,
            boolean chunkLoaded,
            boolean speakerPresent,
            boolean inControlRange,
            boolean enabled
    ) {
        if (!sameDimension) {
            return PlacedSelectionDisposition.FORGET;
        }
        if (!chunkLoaded) {
            return PlacedSelectionDisposition.TEMPORARILY_UNAVAILABLE;
        }
        if (!speakerPresent) {
            return PlacedSelectionDisposition.FORGET;
        }
        if (!inControlRange || !enabled) {
            return PlacedSelectionDisposition.TEMPORARILY_UNAVAILABLE;
        }
        return PlacedSelectionDisposition.AVAILABLE;
    }

    public boolean available(Minecraft client) {
        // Goes through current, so the check can also clear the placed selection.
        return current(client) != null;
    }

    public float localVolume(RadioEmitterAnchor anchor) {
        // The selected speaker uses its server volume, any other anchor uses the per-kind
        // preference, and a null anchor gets 0.82.
        if (isSelectedPlaced(anchor)) {
            return selectedSettings.volume();
        }
        return anchor == null ? 0.82F : preferences.volumeFor(anchor.kind());
    }

    public float localRadius(RadioEmitterAnchor anchor) {
        // Other emitters get a fixed 32-block radius.
        return isSelectedPlaced(anchor) ? selectedSettings.audibleRadiusBlocks() : 32.0F;
    }

    public long selectedRevision() {
        return selectedRevision;
    }

    public SpeakerSettings selectedSettings() {
        return selectedSettings;
    }

    public ClientRadioPreferences preferences() {
        return preferences;
    }

    public long selectedBlockPosition() {
        // Long.MIN_VALUE marks that no speaker is selected.
        return selectedPlacedSpeaker == null ? Long.MIN_VALUE : selectedPlacedSpeaker.asLong();
    }

    private boolean isSelectedPlaced(RadioEmitterAnchor anchor) {
        // Matching uses the packed position only; the dimension is not compared here.
        return anchor != null
                && anchor.kind() == RadioEmitterKind.PLACED_SPEAKER
                && selectedPlacedSpeaker != null
                && anchor.packedBlockPosition() == selectedPlacedSpeaker.asLong();
    }

    public void clearPlaced() {
        selectedPlacedSpeaker = null;
        selectedDimension = null;
        selectedSettings = SpeakerSettings.defaults();
        selectedRevision = 0L;
    }
}
