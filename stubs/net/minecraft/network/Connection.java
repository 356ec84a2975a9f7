// Stand-in for Minecraft's Connection: a framed TCP link (4-byte length, then the body), read on the owner's tick.
package net.minecraft.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class Connection {
    private static final int MAX_FRAME = 8 << 20;
    private static final int SOCKET_BUFFER = 4 << 20;
    private static final long WRITE_TIMEOUT_NANOS = 30_000_000_000L;

    // Message kinds, the first VarInt of every frame body.
    public static final int HELLO = 0;
    public static final int PAYLOAD = 1;
    public static final int ACTION = 2;
    public static final int TIME = 3;
    public static final int BLOCK = 4;
    public static final int BLOCK_ENTITY = 5;
    public static final int ENTITY = 6;
    public static final int REMOVE_ENTITY = 7;
    public static final int DIMENSION = 8;
    public static final int OVERLAY = 9;
    public static final int REPLY = 10;

    private final SocketChannel channel;
    private ByteBuffer inbound = ByteBuffer.allocate(1 << 16);
    private volatile boolean open = true;

    public Connection(SocketChannel channel) throws IOException {
        this.channel = channel;
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, SOCKET_BUFFER);
        channel.setOption(StandardSocketOptions.SO_RCVBUF, SOCKET_BUFFER);
        channel.configureBlocking(false);
    }

    /** The receiver ids a side announces in its hello, which canSend on the other side answers from. */
    public static FriendlyByteBuf writeIds(FriendlyByteBuf out, Collection<Identifier> ids) {
        out.writeVarInt(ids.size());
        ids.forEach(id -> out.writeUtf(id.toString(), 256));
        return out;
    }

    public static Set<Identifier> readIds(FriendlyByteBuf in) {
        Set<Identifier> ids = new HashSet<>();
        for (int count = in.readVarInt(); count > 0; count--) {
            ids.add(Identifier.parse(in.readUtf(256)));
        }
        return Set.copyOf(ids);
    }

    public static Connection connect(String host, int port) throws IOException {
        return new Connection(SocketChannel.open(new InetSocketAddress(host, port)));
    }

    public boolean isConnected() {
        return open;
    }

    /** Writes one frame now; a peer that reads nothing for 30 s is dropped. */
    public synchronized void send(FriendlyByteBuf body) {
        if (!open) {
            return;
        }
        byte[] bytes = body.toByteArray();
        // Frames carry a 4-byte big-endian length here, and the caller blocks until the frame is
        // written; the game's connection prefixes a VarInt length and queues the send on its Netty
        // channel.
        ByteBuffer out = ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).flip();
        long deadline = System.nanoTime() + WRITE_TIMEOUT_NANOS;
        try {
            while (out.hasRemaining()) {
                if (channel.write(out) == 0) {
                    if (System.nanoTime() > deadline) {
                        throw new IOException("peer stopped reading");
                    }
                    Thread.sleep(1);
                }
            }
        } catch (IOException | InterruptedException failure) {
            close();
        }
    }

    /** Every whole frame that has arrived, in order. */
    public List<FriendlyByteBuf> receive() {
        // Here the owner polls for frames, whereas the game's connection hands each decoded packet
        // to its listener as it arrives on the network thread.
        List<FriendlyByteBuf> frames = new ArrayList<>();
        if (!open) {
            return frames;
        }
        try {
            while (true) {
                if (!inbound.hasRemaining()) {
                    inbound = ByteBuffer.allocate(inbound.capacity() * 2).put(inbound.flip());
                }
                int read = channel.read(inbound);
                if (read < 0) {
                    close();
                }
                if (read <= 0) {
                    break;
                }
            }
        } catch (IOException failure) {
            close();
        }
        inbound.flip();
        while (inbound.remaining() >= 4) {
            int length = inbound.getInt(inbound.position());
            if (length < 0 || length > MAX_FRAME) {
                close();
                break;
            }
            if (inbound.remaining() < 4 + length) {
                break;
            }
            byte[] body = new byte[length];
            inbound.position(inbound.position() + 4);
            inbound.get(body);
            frames.add(new FriendlyByteBuf(body));
        }
        inbound.compact();
        return frames;
    }

    public void close() {
        open = false;
        try {
            channel.close();
        } catch (IOException ignored) {
            // Already gone.
        }
    }
}
