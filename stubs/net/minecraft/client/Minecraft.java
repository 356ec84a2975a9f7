// Stand-in for the game's Minecraft client: one per game directory, ticked 20 times a second (by
// the client program, or by hand in tests), with the typed input lines of host.md run by runLine.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.ClientInput;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static volatile Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    public Screen screen;

    private final Path gameDir;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager();
    // Tasks from any thread, run on the client thread at the start of the next tick.
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ClientInput input = new ClientInput(this);
    private final ItemModelResolver itemModels;
    private volatile Consumer<String> output = System.out::println;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private long ticks;
    private boolean paced;
    private long nextTickNanos;
    private boolean stopped;

    /** Loads the mods for {@code gameDir}, runs main then client entrypoints, and bakes item models. */
    public Minecraft(Path gameDir) {
        this.gameDir = Objects.requireNonNull(gameDir, "gameDir");
        // Entrypoints may already ask for the instance, as they can in the game.
        instance = this;
        FabricLoader.setGameDir(gameDir);
        FabricLoader.getInstance().runMainEntrypoints();
        FabricLoader.getInstance().runClientEntrypoints();
        itemModels = ItemModelResolver.bakeAll();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins the server as {@code name}; level and player follow from what the server sends. */
    public void connect(String host, int port, String name) {
        currentServer = new ServerData(host + ":" + port, host + ":" + port);
        connection = ClientPacketListener.connect(this, host, port, name);
    }

    /** One client tick: tasks, network, END_CLIENT_TICK, the screen, a frame, then the sound channels; none after stop. */
    public void tick() {
        if (stopped) {
            return;
        }
        runTasks();
        if (connection != null) {
            connection.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) {
            screen.tick();
        }
        // A frame a tick: the screen and the HUD draw, though nothing is shown.
        extractScreen();
        extractHud();
        soundManager.channels().tick();
        ticks++;
    }

    /** Paces {@link #advance} to 50 ms a tick (the client program); tests leave it unpaced. */
    public void paceTicks() {
        paced = true;
        nextTickNanos = System.nanoTime();
    }

    /** The next tick: at once, or when paced, at the next 50 ms step. */
    public void advance() {
        if (paced) {
            long sleep;
            while ((sleep = nextTickNanos - System.nanoTime()) > 0L) {
                LockSupport.parkNanos(sleep);
            }
            // A late tick does not make the next ones hurry.
            nextTickNanos = Math.max(nextTickNanos, System.nanoTime()) + 50_000_000L;
        }
        tick();
    }

    /** Runs one typed input line (host.md); {@code wait N} advances N ticks here. */
    public void runLine(String line) {
        input.run(line);
    }

    /** Stops the client: CLIENT_STOPPING, then the connection and sound end. Later calls do nothing. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        if (connection != null) {
            connection.disconnect();
        }
        soundManager.channels().close();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void execute(Runnable task) {
        tasks.add(Objects.requireNonNull(task, "task"));
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** A multiplayer client never pauses the game. */
    public boolean isPaused() {
        return false;
    }

    /** The stand-in client always plays on a separate server. */
    public boolean isLocalServer() {
        return false;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** The connection while it is open; null before connect and after the server is gone. */
    public ClientPacketListener getConnection() {
        return connection != null && connection.isConnected() ? connection : null;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModels;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public long getTickCount() {
        return ticks;
    }

    /** Prints one output line (the client's commands, overlay messages, server replies). */
    public void print(String line) {
        output.accept(line);
    }

    /** Where printed lines go; System.out unless a test replaces it. */
    public void setOutput(Consumer<String> output) {
        this.output = Objects.requireNonNull(output, "output");
    }

    /** Draws the open screen at the pointer, recording what it drew (nothing without a screen). */
    public GuiGraphicsExtractor extractScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (screen != null) {
            screen.extractRenderState(graphics, input.mouseX(), input.mouseY(), 1F);
        }
        return graphics;
    }

    /** Draws the HUD elements, recording what they drew. */
    public GuiGraphicsExtractor extractHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        HudElementRegistry.extractAll(graphics, 1F);
        return graphics;
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
