// Part of the stand-in client program (no game counterpart): runs the typed input lines of
// host.md on the client thread and prints what they ask to see.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class ClientInput {
    /** Lines the server applies as this player (host.md), sent verbatim. */
    private static final Set<String> WORLD = Set.of(
            "move", "hold", "place", "use", "break", "power", "summon", "ride", "dismount", "team", "op", "deop",
            "dimension");

    private final Minecraft client;
    // Renderers are made once per client, as the game makes them at resource load.
    private final Map<BlockEntityType<?>, BlockEntityRenderer<BlockEntity, BlockEntityRenderState>> renderers =
            new HashMap<>();
    private int mouseX;
    private int mouseY;

    public ClientInput(Minecraft client) {
        this.client = client;
    }

    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    public void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] words = text.split("\\s+");
        try {
            if (WORLD.contains(words[0])) {
                world(words, text);
                return;
            }
            switch (words[0]) {
                case "key" -> key(words[1], words[2]);
                case "wait" -> {
                    for (int tick = Integer.parseInt(words[1]); tick > 0 && !client.isStopped(); tick--) {
                        client.advance();
                    }
                }
                case "mouse" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    // The pointer moved: a frame follows, so the screen sees where it is.
                    client.extractScreen();
                }
                case "screen" -> printScreen();
                case "click" -> click(Integer.parseInt(words[1]));
                case "type" -> {
                    // The text is the rest of the line, spaces included.
                    String[] parts = text.split("\\s+", 3);
                    type(Integer.parseInt(parts[1]), parts.length < 3 ? "" : parts[2]);
                }
                case "slide" -> slide(Integer.parseInt(words[1]), Double.parseDouble(words[2]));
                case "esc" -> {
                    if (client.screen != null) {
                        client.screen.onClose();
                    }
                }
                case "hud" -> printHud();
                case "render" -> printRender();
                case "sound" -> printSound();
                case "music" -> client.options.setSoundSourceVolume(SoundSource.MUSIC, Float.parseFloat(words[1]));
                case "status" -> printStatus();
                case "quit" -> client.stop();
                default -> client.print("error: unknown command " + words[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException malformed) {
            client.print("error: bad line: " + text);
        }
    }

    private void world(String[] words, String text) {
        if (client.getConnection() == null) {
            client.print("error: not connected");
            return;
        }
        if (words[0].equals("use") && client.player != null && client.level != null) {
            // The hit is fixed to the block's centre on its top face with the main hand. The game
            // passes the player's real aim and tries the off hand after the main hand.
            BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            // Fabric fires the callback on the client before the use reaches the server.
            UseBlockCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }
        // The callback's result is ignored, so this line is always sent. Fabric's client hook does
        // not go on with the game's own use when a callback returns anything but a pass.
        client.getConnection().sendAction(text);
    }

    private void key(String name, String action) {
        InputConstants.Key key = InputConstants.byName(name);
        if (key == InputConstants.UNKNOWN) {
            client.print("error: unknown key " + name);
            return;
        }
        switch (action) {
            case "down" -> press(key.getValue());
            case "up" -> release(key.getValue());
            case "tap" -> {
                press(key.getValue());
                release(key.getValue());
            }
            default -> client.print("error: key action must be down, up or tap");
        }
    }

    private void press(int code) {
        client.getWindow().setKeyDown(code, true);
        for (KeyMapping mapping : KeyMapping.all()) {
            if (!mapping.isUnbound() && mapping.getKey().getValue() == code) {
                mapping.press();
            }
        }
        // Escape closes the open screen, as a screen's key handling does.
        if (code == GLFW.GLFW_KEY_ESCAPE && client.screen != null) {
            // Unlike the game, this closes whatever screen is open without asking its
            // shouldCloseOnEsc. With no screen open, Escape here only presses key mappings, where
            // the game opens the pause menu.
            client.screen.onClose();
        }
    }

    private void release(int code) {
        client.getWindow().setKeyDown(code, false);
        for (KeyMapping mapping : KeyMapping.all()) {
            if (!mapping.isUnbound() && mapping.getKey().getValue() == code) {
                mapping.release();
            }
        }
        if (client.screen != null) {
            client.screen.keyReleased(new KeyEvent(code));
        }
    }

    private AbstractWidget widget(int index) {
        Screen screen = client.screen;
        if (screen == null || index < 0 || index >= screen.widgets().size()) {
            client.print("error: no widget " + index);
            return null;
        }
        AbstractWidget widget = screen.widgets().get(index);
        if (!widget.active) {
            client.print("error: widget " + index + " is inactive");
            return null;
        }
        return widget;
    }

    private void click(int index) {
        AbstractWidget widget = widget(index);
        if (widget instanceof Button button) {
            button.onPress();
        } else if (widget != null) {
            // A click on a box or slider gives it the focus.
            client.screen.widgets().forEach(other -> other.setFocused(other == widget));
        }
    }

    private void type(int index, String typed) {
        AbstractWidget widget = widget(index);
        if (widget instanceof EditBox box) {
            client.screen.widgets().forEach(other -> other.setFocused(other == box));
            box.type(typed);
        } else if (widget != null) {
            client.print("error: widget " + index + " is not an edit box");
        }
    }

    private void slide(int index, double value) {
        AbstractWidget widget = widget(index);
        if (widget instanceof AbstractSliderButton slider) {
            slider.slideTo(value);
        } else if (widget != null) {
            client.print("error: widget " + index + " is not a slider");
        }
    }

    private void printScreen() {
        Screen screen = client.screen;
        if (screen == null) {
            client.print("screen none");
            return;
        }
        client.print("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        List<AbstractWidget> widgets = screen.widgets();
        for (int index = 0; index < widgets.size(); index++) {
            AbstractWidget widget = widgets.get(index);
            String value = widget instanceof Button ? "" : " value \"" + widget.value() + "\"";
            client.print("widget " + index + " " + widget.kind() + " \"" + widget.getMessage().getString() + "\" "
                    + (widget.active ? "active" : "inactive") + value);
        }
        for (GuiGraphicsExtractor.Draw draw : client.extractScreen().draws()) {
            if (draw.kind() == GuiGraphicsExtractor.Kind.TEXT) {
                client.print("text \"" + draw.content() + "\"");
            }
        }
    }

    private void printHud() {
        List<GuiGraphicsExtractor.Draw> draws = client.extractHud().draws().stream()
                .filter(draw -> draw.kind() != GuiGraphicsExtractor.Kind.FILL)
                .toList();
        if (draws.isEmpty()) {
            client.print("hud none");
        }
        for (GuiGraphicsExtractor.Draw draw : draws) {
            client.print(draw.kind() == GuiGraphicsExtractor.Kind.TEXT
                    ? "hud text \"" + draw.content() + "\""
                    : "hud blit " + draw.content());
        }
    }

    private void printRender() {
        if (client.level == null) {
            client.print("render none");
            return;
        }
        int shown = 0;
        Vec3 camera = client.player == null ? Vec3.ZERO : client.player.getEyePosition();
        for (BlockEntity blockEntity : client.level.getBlockEntities()) {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                    renderers.computeIfAbsent(blockEntity.getType(), BlockEntityRenderers::create);
            if (renderer == null) {
                continue;
            }
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(blockEntity, state, 1F, camera, null);
            SubmitNodeCollector collector = new SubmitNodeCollector();
            renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
            BlockPos pos = blockEntity.getBlockPos();
            String where = "render block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " "
                    + BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()) + ":";
            if (collector.submitted().isEmpty()) {
                client.print(where + " nothing");
            }
            collector.submitted().forEach(geometry -> client.print(where + " " + geometry));
            shown++;
        }
        for (Player holder : client.level.players()) {
            boolean own = holder == client.player;
            shown += printHeld(holder, holder.getMainHandItem(), "main",
                    own ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            shown += printHeld(holder, holder.getOffhandItem(), "offhand",
                    own ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
        }
        if (shown == 0) {
            client.print("render none");
        }
    }

    private int printHeld(Player holder, ItemStack stack, String hand, ItemDisplayContext context) {
        if (stack.isEmpty()) {
            return 0;
        }
        ItemStackRenderState state = new ItemStackRenderState();
        client.getItemModelResolver().updateForTopItem(state, stack, context, client.level, holder, holder.getId());
        client.print("render held " + holder.getScoreboardName() + " " + hand + " "
                + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ": model "
                + (state.picked().isEmpty() ? "none" : String.join(" ", state.picked().stream().map(Object::toString).toList())));
        return 1;
    }

    private void printSound() {
        List<String> channels = client.getSoundManager().channels().describe();
        if (channels.isEmpty()) {
            client.print("sound none");
        }
        for (int index = 0; index < channels.size(); index++) {
            client.print("sound " + index + " " + channels.get(index));
        }
    }

    private void printStatus() {
        client.print(String.format(Locale.ROOT, "status tick %d connected %s player %s dimension %s time %s screen %s music %.2f",
                client.getTickCount(),
                client.getConnection() != null,
                client.player == null ? "none" : client.player.getScoreboardName(),
                client.level == null ? "none" : client.level.dimension().identifier(),
                client.level == null ? "none" : Long.toString(client.level.getGameTime()),
                client.screen == null ? "none" : client.screen.getClass().getSimpleName(),
                client.options.getFinalSoundSourceVolume(SoundSource.MUSIC)));
    }
}
