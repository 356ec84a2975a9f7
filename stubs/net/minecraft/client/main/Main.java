// Stand-in for the game's client launcher: `--server 127.0.0.1:N --name NAME --gameDir D`; ticks 20
// times a second and runs the lines typed on stdin between ticks; the end of input quits.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.put(args[index], args[index + 1]);
        }
        String server = options.get("--server");
        String name = options.get("--name");
        if (server == null || name == null || server.lastIndexOf(':') < 0) {
            System.err.println("usage: --server HOST:PORT --name NAME [--gameDir DIR]");
            System.exit(2);
        }
        Path gameDir = Path.of(options.getOrDefault("--gameDir", "."));
        int colon = server.lastIndexOf(':');

        Minecraft client = new Minecraft(gameDir);
        client.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)), name);
        // The end of input is a marker object, never equal to a typed line by identity.
        String end = new String("end of input");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                System.err.println("stdin failed: " + exception);
            }
            lines.add(end);
        }, "Client input");
        reader.setDaemon(true);
        reader.start();

        client.paceTicks();
        // Typed lines wait for the server's welcome, as a player waits for the world to load.
        for (int tick = 0; client.player == null && tick < 200; tick++) {
            client.advance();
        }
        if (client.player == null) {
            System.err.println("the server did not let " + name + " join");
            client.stop();
            System.exit(1);
        }
        try {
            while (!client.isStopped()) {
                String line = lines.poll();
                if (line == end) {
                    client.stop();
                } else if (line != null) {
                    client.runLine(line);
                } else {
                    client.advance();
                }
            }
        } catch (RuntimeException crash) {
            // The game would crash here too; the report goes to stderr and the exit code says so.
            crash.printStackTrace();
            System.exit(1);
        }
        System.out.flush();
        // Worker threads of the mod or the connection must not keep a quit client alive.
        System.exit(0);
    }
}
