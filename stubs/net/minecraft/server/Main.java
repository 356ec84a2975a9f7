// Stand-in for the game's dedicated server launcher: --port N (default 25565, 127.0.0.1 only) --gameDir D; "stop" on stdin ends it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 25565;
        Path gameDir = Path.of(".");
        // Only --port and --gameDir are accepted; the game's launcher knows more options and reads
        // the port from server.properties.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        MinecraftServer server = new MinecraftServer(gameDir, port);
        server.start();
        System.out.println("[server] listening on 127.0.0.1:" + server.getPort());
        Thread loop = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.halt();
            try {
                loop.join(5000);
            } catch (InterruptedException ignored) {
                // Exiting anyway.
            }
        }));
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Only stop is understood; the game's console runs any server command.
                    if (line.trim().equals("stop")) {
                        server.halt();
                    }
                }
            } catch (IOException ignored) {
                // No console: run until killed.
            }
        }, "server-console");
        input.setDaemon(true);
        input.start();
        long next = System.nanoTime();
        while (server.isRunning()) {
            server.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        server.stop();
        System.out.println("[server] stopped");
    }
}
