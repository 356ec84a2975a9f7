// Stand-in for the game's ChannelAccess: hands out channels and runs every channel call on one
// sound thread; the client tick pumps the playing channels there and waits for it.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public final class ChannelAccess {
    private final ExecutorService soundThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Sound engine");
        thread.setDaemon(true);
        return thread;
    });
    // Read and written on the sound thread only.
    private final List<ChannelHandle> handles = new ArrayList<>();

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        Objects.requireNonNull(pool, "pool");
        return CompletableFuture.supplyAsync(() -> {
            ChannelHandle handle = new ChannelHandle(new Channel());
            handles.add(handle);
            return handle;
        }, soundThread);
    }

    /** One client tick: drop channels that stopped before it, then pump the rest; returns when done. */
    public void tick() {
        onSoundThread(() -> {
            handles.removeIf(ChannelHandle::isStopped);
            handles.forEach(handle -> handle.channel.tick());
        });
    }

    /** A line per channel, oldest first, for the client's {@code sound} command. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        onSoundThread(() -> handles.forEach(handle -> lines.add(handle.channel.describe())));
        return lines;
    }

    /** Stops every channel (closing its stream) and ends the sound thread. */
    public void close() {
        onSoundThread(() -> handles.forEach(handle -> handle.channel.stop()));
        soundThread.shutdownNow();
    }

    private void onSoundThread(Runnable work) {
        // After close there are no channels left to pump or describe.
        if (soundThread.isShutdown()) {
            return;
        }
        // Waiting also drains every channel call queued before, so a hand-ticked client is
        // deterministic.
        CompletableFuture.runAsync(work, soundThread).join();
    }

    public final class ChannelHandle {
        private final Channel channel;

        private ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return channel.stopped();
        }

        public void execute(Consumer<Channel> action) {
            try {
                soundThread.execute(() -> {
                    try {
                        action.accept(channel);
                    } catch (RuntimeException exception) {
                        System.err.println("Sound thread task failed: " + exception);
                    }
                });
            } catch (RejectedExecutionException closed) {
                // The client has stopped its sound; the channel is already stopped.
            }
        }
    }
}
