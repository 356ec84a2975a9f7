// Host-only part of the stand-in server: applies a player's typed world lines (host.md) on the server thread.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public final class PlayerActions {
    private PlayerActions() {
    }

    /** Applies one line; mistakes are answered with a reply line, not thrown. */
    public static void apply(ServerPlayer player, String line) {
        String[] words = line.trim().split("\\s+");
        ServerLevel level = player.level();
        try {
            switch (words[0]) {
                case "move" -> move(player, vec(words, 1));
                case "hold" -> hold(player, words);
                case "place" -> place(player, level, pos(words, 1));
                case "use" -> use(player, level, pos(words, 1));
                case "break" -> breakBlock(player, level, pos(words, 1));
                case "power" -> power(level, pos(words, 1), word(words, 4));
                case "summon" -> summon(player, level, words);
                case "ride" -> ride(player, level, Integer.parseInt(word(words, 1)));
                case "dismount" -> player.stopRiding();
                case "team" -> team(player, word(words, 1));
                case "op", "deop" -> player.getServer().getPlayerList().setOp(player.getUUID(), words[0].equals("op"));
                case "dimension" -> dimension(player, word(words, 1));
                default -> reply(player, "unknown world line: " + line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException mistake) {
            reply(player, "cannot " + line + ": " + mistake.getMessage());
        }
    }

    private static void move(ServerPlayer player, Vec3 to) {
        // The driver moves the car and everyone in it; a passenger moves alone.
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof AutomobileEntity car && car.isDriving(player)) {
            car.setPos(to.x, to.y, to.z);
            car.getPassengers().forEach(rider -> rider.setPos(to.x, to.y, to.z));
        } else {
            player.setPos(to.x, to.y, to.z);
        }
    }

    private static void hold(ServerPlayer player, String[] words) {
        InteractionHand hand = words.length > 2 && words[2].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        String id = word(words, 1);
        if (id.equals("empty")) {
            player.setItemInHand(hand, ItemStack.EMPTY);
            return;
        }
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) {
            throw new IllegalArgumentException("no item " + id);
        }
        player.setItemInHand(hand, new ItemStack(item));
    }

    private static void place(ServerPlayer player, ServerLevel level, BlockPos pos) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            throw new IllegalArgumentException("no block item in the main hand");
        }
        if (!level.getBlockState(pos).isAir()) {
            throw new IllegalArgumentException("the place is taken");
        }
        Vec3 look = Vec3.atCenterOf(pos).subtract(player.position());
        BlockPlaceContext context = new BlockPlaceContext(level, player, pos, Direction.horizontalOf(look.x, look.z));
        Block block = blockItem.getBlock();
        BlockState state = block.getStateForPlacement(context);
        if (state == null) {
            throw new IllegalArgumentException("the block refuses this place");
        }
        level.setBlock(pos, state, 3);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.applyComponents(stack);
        }
        block.setPlacedBy(level, pos, state, player, stack);
        // The whole stack leaves the hand, where the game takes one item outside creative mode.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static void use(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        BlockState state = level.getBlockState(pos);
        // After a pass only the block's own use runs; the game would also try the held item's use
        // on the block.
        if (result == InteractionResult.PASS && !state.isAir()) {
            state.useWithoutItem(level, player, hit);
        }
    }

    private static void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            throw new IllegalArgumentException("nothing there");
        }
        ItemStack drop = drop(state.getBlock(), level.getBlockEntity(pos));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // The drop replaces what the hand held instead of falling as an item entity, as it does in
        // the game.
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
    }

    /**
     * A mod's loot table data/<ns>/loot_table/blocks/<path>.json names the item (its first item entry) and, with a
     * copy_components function, takes the block entity's components ("include" lists are not filtered). Without a
     * table the block's own item drops with every component.
     */
    private static ItemStack drop(Block block, BlockEntity blockEntity) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        JsonObject entry = lootEntry("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        Item item = entry == null ? block.asItem() : BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        if (blockEntity != null && (entry == null || entry.toString().contains("copy_components"))) {
            stack.applyComponents(blockEntity.collectComponents());
        }
        return stack;
    }

    private static JsonObject lootEntry(String file) {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Optional<Path> path = mod.findPath(file);
            if (path.isEmpty()) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(path.get(), StandardCharsets.UTF_8)) {
                for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                    for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        if (entry.getAsJsonObject().get("type").getAsString().endsWith("item")) {
                            return entry.getAsJsonObject();
                        }
                    }
                }
            } catch (IOException | RuntimeException failure) {
                throw new IllegalArgumentException("unreadable loot table " + file + ": " + failure.getMessage());
            }
        }
        return null;
    }

    private static void power(ServerLevel level, BlockPos pos, String onOff) {
        if (!onOff.equals("on") && !onOff.equals("off")) {
            throw new IllegalArgumentException("say on or off");
        }
        level.setPowered(pos, onOff.equals("on"));
        BlockState state = level.getBlockState(pos);
        if (!state.isAir()) {
            state.handleNeighborChanged(level, pos, Blocks.AIR, false);
        }
    }

    private static void summon(ServerPlayer player, ServerLevel level, String[] words) {
        if (!word(words, 1).equals("automobile")) {
            throw new IllegalArgumentException("only automobiles can be summoned");
        }
        Vec3 at = vec(words, 2);
        AutomobileEntity car = new AutomobileEntity(level);
        car.setPos(at.x, at.y, at.z);
        level.addFreshEntity(car);
        reply(player, "summoned automobile " + car.getId());
    }

    private static void ride(ServerPlayer player, ServerLevel level, int id) {
        Entity vehicle = level.getEntity(id);
        if (vehicle == null || vehicle == player) {
            throw new IllegalArgumentException("no entity " + id + " to ride");
        }
        player.startRiding(vehicle);
        player.setPos(vehicle.position().x, vehicle.position().y, vehicle.position().z);
    }

    private static void team(ServerPlayer player, String name) {
        Scoreboard scoreboard = player.getServer().getScoreboard();
        if (name.equals("none")) {
            scoreboard.removePlayerFromTeam(player.getScoreboardName());
        } else {
            scoreboard.addPlayerToTeam(player.getScoreboardName(), scoreboard.getOrCreatePlayerTeam(name));
        }
    }

    private static void dimension(ServerPlayer player, String id) {
        ServerLevel target = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)));
        if (target == null) {
            throw new IllegalArgumentException("no dimension " + id);
        }
        player.stopRiding();
        player.teleportTo(target);
    }

    private static void reply(ServerPlayer player, String text) {
        if (player.connection != null) {
            player.connection.sendReply(text);
        }
    }

    private static String word(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index);
        }
        return words[index];
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(word(words, from)), Integer.parseInt(word(words, from + 1)), Integer.parseInt(word(words, from + 2)));
    }

    private static Vec3 vec(String[] words, int from) {
        return new Vec3(Double.parseDouble(word(words, from)), Double.parseDouble(word(words, from + 1)), Double.parseDouble(word(words, from + 2)));
    }
}
