package dev.dorletix.automobility.autoradio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.network.RadioEmitterControlPayload;
import dev.dorletix.automobility.autoradio.network.RadioEmitterStatePayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackChunkPayload;
import dev.dorletix.automobility.autoradio.network.SharedTrackUploadRequestPayload;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackHasher;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A second player without a game: a stand-in connection speaking the protocol, holding a speaker. */
public final class BarePlayer implements AutoCloseable {
    private final Connection connection;
    private final List<CustomPacketPayload> inbox = new ArrayList<>();
    private int entityId = -1;
    private long sequence;

    /** A sharer: takes emitter states, upload requests and chunks. */
    public BarePlayer(int port, String name) throws IOException {
        this(port, name, List.of(RadioEmitterStatePayload.TYPE.id(),
                SharedTrackUploadRequestPayload.TYPE.id(), SharedTrackChunkPayload.TYPE.id()));
    }

    /** Takes only the payloads it names receivers for, as canSend on the server sees them. */
    public BarePlayer(int port, String name, List<Identifier> receivers) throws IOException {
        connection = Connection.connect("127.0.0.1", port);
        connection.send(Connection.writeIds(new FriendlyByteBuf().writeVarInt(Connection.HELLO).writeUtf(name, 16),
                receivers));
    }

    /** Ticks the game until the welcome has come, then holds a speaker. */
    public void join(GameHarness game) {
        game.tickUntil(() -> {
            read(CustomPacketPayload.class);
            return entityId >= 0;
        });
        act("hold automobility_autoradio:red_bluetooth_speaker");
    }

    /** A world line (host.md), done by the server as this player. */
    public void act(String line) {
        connection.send(new FriendlyByteBuf().writeVarInt(Connection.ACTION).writeUtf(line, 32767));
    }

    public static SharedTrackDescriptor describe(Path file, long durationMillis) throws IOException {
        return new SharedTrackDescriptor(SharedTrackHasher.sha256(file, Long.MAX_VALUE), Files.size(file),
                SharedAudioFormat.WAV, "Tone", "Test Artist", durationMillis);
    }

    /** A play of the held speaker: a shared Custom track, or a bundled track when the descriptor is null. */
    public void play(String trackId, SharedTrackDescriptor custom) {
        send(new RadioEmitterControlPayload(RadioEmitterKind.HELD_SPEAKER, entityId, 0L, ++sequence, true,
                custom == null ? "beat" : "custom", custom == null ? trackId : custom.sha256(), 0L,
                custom == null ? 1000L : custom.durationMillis(), 1.0F, custom));
    }

    /** Answers an upload request with up to count chunks of the file from its resume offset. */
    public void upload(SharedTrackUploadRequestPayload request, byte[] file, int count) {
        long offset = request.resumeOffset();
        for (int sent = 0; sent < count && offset < file.length; sent++) {
            byte[] chunk = Arrays.copyOfRange(file, (int) offset, (int) Math.min(file.length, offset + request.chunkBytes()));
            send(new SharedTrackChunkPayload(request.transferId(), request.sha256(), offset, chunk,
                    SharedTrackAssembler.crc32c(chunk)));
            offset += chunk.length;
        }
    }

    public void send(CustomPacketPayload payload) {
        connection.send(PayloadTypeRegistry.serverboundPlay().frame(payload));
    }

    /** Takes the payloads of that type that have arrived, leaving the rest. */
    public <T> List<T> read(Class<T> type) {
        for (FriendlyByteBuf frame : connection.receive()) {
            int kind = frame.readVarInt();
            if (kind == Connection.HELLO) {
                entityId = frame.readVarInt();
            } else if (kind == Connection.PAYLOAD) {
                inbox.add(PayloadTypeRegistry.clientboundPlay().read(frame));
            }
        }
        List<T> taken = inbox.stream().filter(type::isInstance).map(type::cast).toList();
        inbox.removeAll(taken);
        return taken;
    }

    /** Ticks the game until a payload of that type arrives, and returns the first. */
    public <T> T next(GameHarness game, Class<T> type) {
        List<T> arrived = new ArrayList<>();
        game.tickUntil(() -> arrived.addAll(read(type)));
        return arrived.getFirst();
    }

    @Override
    public void close() {
        connection.close();
    }
}
