/*
 * Builds sixteen coloured speaker variants, each a BluetoothSpeakerBlock and a single-stack
 * BlockItem sharing one identifier, once during class initialisation in SPEAKER_COLORS order.
 * register then adds every block and item to the game registries, creates one block entity type
 * shared by all speaker blocks, and adds each item to the tools and utilities creative tab. Sets
 * of all speaker blocks and items derived from the variants back isSpeakerHeld and
 * isBluetoothSpeaker.
 */
package dev.dorletix.automobility.autoradio.content;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradio;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class AutoradioContent {
    public static final List<String> SPEAKER_COLORS = List.of(
            "white",
            "light_gray",
            "gray",
            "black",
            "brown",
            "red",
            "orange",
            "yellow",
            "lime",
            "green",
            "cyan",
            "light_blue",
            "blue",
            "purple",
            "magenta",
            "pink"
    );
    /**
     * Must stay declared above SPEAKER_VARIANTS, because createSpeakerVariants reads it during
     * static initialisation and would otherwise see null.
     */
    public static final Identifier BLUETOOTH_SPEAKER_ID = AutomobilityAutoradio.id("bluetooth_speaker");
    /**
     * Built before the sets and default fields below, which all read it; static initialisers run
     * top to bottom.
     */
    private static final Map<String, SpeakerVariant> SPEAKER_VARIANTS = createSpeakerVariants();
    private static final Set<Block> SPEAKER_BLOCKS = SPEAKER_VARIANTS.values().stream()
            .map(SpeakerVariant::block)
            .collect(Collectors.toUnmodifiableSet());
    private static final Set<Item> SPEAKER_ITEMS = SPEAKER_VARIANTS.values().stream()
            .map(SpeakerVariant::item)
            .collect(Collectors.toUnmodifiableSet());
    /**
     * The black variant doubles as the default speaker block and item.
     */
    public static final Block BLUETOOTH_SPEAKER = SPEAKER_VARIANTS.get("black").block();
    public static final Item BLUETOOTH_SPEAKER_ITEM = SPEAKER_VARIANTS.get("black").item();
    /**
     * Null until register runs; the block entity type is registered under the same id as the black
     * speaker and covers every speaker block.
     */
    public static BlockEntityType<BluetoothSpeakerBlockEntity> BLUETOOTH_SPEAKER_BLOCK_ENTITY;

    private AutoradioContent() {
    }

    public static void register() {
        // Blocks and items are registered in colour order, each pair under the variant's shared
        // id.
        for (SpeakerVariant variant : SPEAKER_VARIANTS.values()) {
            Registry.register(BuiltInRegistries.BLOCK, variant.id(), variant.block());
            Registry.register(BuiltInRegistries.ITEM, variant.id(), variant.item());
        }
        BLUETOOTH_SPEAKER_BLOCK_ENTITY = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                AutomobilityAutoradio.id("bluetooth_speaker"),
                FabricBlockEntityTypeBuilder.create(
                        BluetoothSpeakerBlockEntity::new,
                        SPEAKER_BLOCKS.toArray(Block[]::new)
                ).build()
        );
        // Items are added in map insertion order, which is SPEAKER_COLORS order.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(output -> SPEAKER_VARIANTS.values().forEach(variant -> output.accept(variant.item())));
    }

    public static boolean isSpeakerHeld(Player player) {
        // A null player throws NullPointerException with the message "player" rather than
        // returning false.
        Objects.requireNonNull(player, "player");
        return SPEAKER_ITEMS.contains(player.getMainHandItem().getItem())
                || SPEAKER_ITEMS.contains(player.getOffhandItem().getItem());
    }

    public static boolean isBluetoothSpeaker(BlockState state) {
        // A null state returns false.
        return state != null && SPEAKER_BLOCKS.contains(state.getBlock());
    }

    public static Collection<SpeakerVariant> speakerVariants() {
        // Returns the values of an unmodifiable map, in colour order.
        return SPEAKER_VARIANTS.values();
    }

    private static Map<String, SpeakerVariant> createSpeakerVariants() {
        // LinkedHashMap keeps the iteration order equal to SPEAKER_COLORS.
        LinkedHashMap<String, SpeakerVariant> variants = new LinkedHashMap<>();
        for (String color : SPEAKER_COLORS) {
            // Black keeps the plain bluetooth_speaker id; every other colour is prefixed, e.g. red
            // gives red_bluetooth_speaker.
            Identifier id = color.equals("black")
                    ? BLUETOOTH_SPEAKER_ID
                    : AutomobilityAutoradio.id(color + "_bluetooth_speaker");
            Block block = new BluetoothSpeakerBlock(
                    BlockBehaviour.Properties.of()
                            .strength(1.2F, 3.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .lightLevel(state -> state.getValue(BluetoothSpeakerBlock.ENABLED)
                                    && state.getValue(BluetoothSpeakerBlock.STATUS) == SpeakerVisualState.PLAYING ? 7 : 0)
                            .pushReaction(PushReaction.BLOCK)
                            .setId(ResourceKey.create(Registries.BLOCK, id))
            );
            Item item = new BlockItem(
                    block,
                    new Item.Properties()
                            .stacksTo(1)
                            .setId(ResourceKey.create(Registries.ITEM, id))
                            .useBlockDescriptionPrefix()
            );
            variants.put(color, new SpeakerVariant(color, id, block, item));
        }
        return Collections.unmodifiableMap(variants);
    }

    public record SpeakerVariant(String color, Identifier id, Block block, Item item) {
    }
}
