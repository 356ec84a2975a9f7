package dev.dorletix.automobility.autoradio;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/** The stand-in server and one client in this JVM on an ephemeral loopback port, both ticked by hand. */
public final class GameHarness implements AutoCloseable {
    public final MinecraftServer server;
    public final Minecraft client;
    private final List<String> output = new CopyOnWriteArrayList<>();

    public GameHarness(Path gameDir, String name) throws IOException {
        server = new MinecraftServer(gameDir, 0);
        server.start();
        client = new Minecraft(gameDir);
        client.setOutput(output::add);
        client.connect("127.0.0.1", server.getPort(), name);
        ticks(3);
        if (client.player == null) throw new IllegalStateException("the client did not join");
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            client.tick();
        }
    }

    /** Runs input lines as the player types them, a tick of both sides after each; returns what they printed. */
    public List<String> run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            if (line.startsWith("wait ")) {
                ticks(Integer.parseInt(line.substring(5).trim()));
            } else {
                client.runLine(line);
                ticks(1);
            }
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** Ticks until the condition holds: worker threads (decoding, hashing, disk) finish in their own time. */
    public void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached");
            ticks(1);
            Thread.onSpinWait();
        }
    }

    public static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @Override
    public void close() {
        client.stop();
        server.stop();
    }
}
