/*
 * Shows a speaker item's playing model in place of its normal one while a player holds it and that
 * player's speaker is playing. register hooks model loading so that, before baking, each speaker
 * item's model is wrapped in Unbaked together with a cuboid model at block/<item path>_playing in
 * the item's namespace. Unbaked resolves and bakes both models into a PlayingSpeakerItemModel,
 * whose update decides on each call, via shouldShowPlaying, which of the two fills the render
 * state.
 */
package dev.dorletix.automobility.autoradio.client.model;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.audio.RadioAudioOutput;
import dev.dorletix.automobility.autoradio.content.AutoradioContent;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBakedItemModel;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperUnbakedItemModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public final class PlayingSpeakerItemModel extends WrapperBakedItemModel {
    private final ItemModel playing;

    private PlayingSpeakerItemModel(ItemModel off, ItemModel playing) {
        super(off);
        this.playing = playing;
    }

    public static void register() {
        // Items that are not speaker variants keep their model unchanged.
        ModelLoadingPlugin.register(context -> context.modifyItemModelBeforeBake().register((model, modifierContext) -> {
            Identifier itemId = modifierContext.itemId();
            if (!isSpeakerItem(itemId)) {
                return model;
            }

            // For an item path red_bluetooth_speaker this names
            // block/red_bluetooth_speaker_playing in the same namespace.
            Identifier playingModel = Identifier.fromNamespaceAndPath(
                    itemId.getNamespace(),
                    "block/" + itemId.getPath() + "_playing"
            );
            ItemModel.Unbaked playing = new CuboidItemModelWrapper.Unbaked(
                    playingModel,
                    Optional.empty(),
                    List.of()
            );
            return new Unbaked(model, playing);
        }));
    }

    private static boolean isSpeakerItem(Identifier itemId) {
        // Compares the item id against the id of each speaker variant.
        return AutoradioContent.speakerVariants().stream().anyMatch(variant -> variant.id().equals(itemId));
    }

    @Override
    public void update(
            ItemStackRenderState state,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed
    ) {
        // wrapped is the normal model passed to the superclass, so the off model is used whenever
        // the playing check fails.
        ItemModel selected = shouldShowPlaying(displayContext, owner) ? playing : wrapped;
        selected.update(state, stack, resolver, displayContext, level, owner, seed);
    }

    private static boolean shouldShowPlaying(ItemDisplayContext displayContext, ItemOwner owner) {
        // Only hand display contexts count, and the holder must be a player holding a speaker in
        // either hand, not necessarily the stack being drawn.
        if (!isHandDisplay(displayContext) || owner == null || !(owner.asLivingEntity() instanceof Player player)
                || !AutoradioContent.isSpeakerHeld(player)) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        // Without a local player and level there is no radio state to consult, so the off model is
        // shown.
        if (client.player == null || client.level == null) {
            return false;
        }

        // A held speaker is identified by its holder's UUID and entity id, so each player's
        // speaker has its own anchor.
        RadioEmitterAnchor anchor = RadioEmitterAnchor.heldSpeaker(player.getUUID(), player.getId());
        // For the local player, the host must be this exact held-speaker anchor under this
        // client's control, and a paused stream still counts as playing.
        if (player == client.player) {
            RadioEmitterAnchor current = AutomobilityAutoradioClient.radioHosts().current(client);
            RadioAudioOutput.State audioState = AutomobilityAutoradioClient.audioOutput().state();
            boolean audiblePlayback = audioState == RadioAudioOutput.State.PLAYING
                    || audioState == RadioAudioOutput.State.PAUSED;
            return current != null
                    && current.kind() == RadioEmitterKind.HELD_SPEAKER
                    && current.equals(anchor)
                    && AutomobilityAutoradioClient.radioController().controlsEmitter(current)
                    && audiblePlayback;
        }

        // Other players' speakers rely on the remote radio tracker instead.
        return AutomobilityAutoradioClient.remoteRadios().isPlaying(anchor);
    }

    private static boolean isHandDisplay(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    private static final class Unbaked extends WrapperUnbakedItemModel {
        private final ItemModel.Unbaked playing;

        private Unbaked(ItemModel.Unbaked off, ItemModel.Unbaked playing) {
            super(off);
            this.playing = playing;
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Both models' dependencies are requested here, before bake is called.
            super.resolveDependencies(resolver);
            playing.resolveDependencies(resolver);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            // The off and playing models are baked with the same transformation, so they share one
            // placement when swapped.
            ItemModel offModel = super.bake(context, transformation);
            ItemModel playingModel = playing.bake(context, transformation);
            return new PlayingSpeakerItemModel(offModel, playingModel);
        }
    }
}
