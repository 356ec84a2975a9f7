/*
 * Checks every autoradio network payload against Fabric's play payload registries. Each valid
 * payload must survive encode and decode unchanged, and constructors trim or lowercase where the
 * rules allow and throw IllegalArgumentException otherwise. Decoders must refuse out-of-range enum
 * ordinals, bad hashes, wrong checksums and oversized arrays. roundTrip, rejects, rejectsWire and
 * invalid carry all the checks, and registerPayloads must run first, which the @BeforeAll method
 * does.
 */
package dev.dorletix.automobility.autoradio.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind.AUTOMOBILE;
import static dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind.HELD_SPEAKER;
import static dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind.PLACED_SPEAKER;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterKind;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterPlaybackState;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateResultPayload.Result;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioFormat;
import dev.dorletix.automobility.autoradio.sharing.SharedPlaybackTimeline;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackAssembler;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PayloadCodecTest {
    /**
     * 64 lowercase hex characters, the length every hash field here accepts.
     */
    private static final String HASH = "ab".repeat(32);
    private static final UUID ID = UUID.fromString("00000000-0000-0000-0000-00000000002a");
    private static final String DIM = "minecraft:overworld";
    /**
     * Built with an uppercase hash and a space-padded title.
     */
    private static final SharedTrackDescriptor TRACK =
            new SharedTrackDescriptor(HASH.toUpperCase(), 1234L, SharedAudioFormat.WAV, " Tone ", "Artist", 1000L);
    private static final SpeakerSettings SETTINGS =
            new SpeakerSettings("Kitchen", 0.5f, 16, SpeakerAccessMode.TEAM, SpeakerRedstoneMode.MUTE_WHEN_POWERED, "jazz");

    /**
     * UP holds the serverbound play payloads, DOWN the clientbound ones.
     */
    private static final PayloadTypeRegistry UP = PayloadTypeRegistry.serverboundPlay();
    private static final PayloadTypeRegistry DOWN = PayloadTypeRegistry.clientboundPlay();

    @BeforeAll
    static void register() {
        // Called twice, so a second registration must not throw.
        AutoradioNetworking.registerPayloads();
        AutoradioNetworking.registerPayloads();
    }

    /** Through the codec registered toward `to` (no bytes left over); chunks alone go both ways. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(PayloadTypeRegistry to, T payload) {
        // Decodes by the payload's own type id and requires equals to hold with the original.
        T decoded = (T) to.decode(payload.type().id(), to.encode(payload));
        assertEquals(payload, decoded);
        PayloadTypeRegistry other = to == UP ? DOWN : UP;
        // Chunks are the only payload registered both ways; any other payload must fail to encode
        // in the opposite direction.
        if (payload instanceof SharedTrackChunkPayload) assertEquals(payload, other.decode(payload.type().id(), other.encode(payload)));
        else assertThrows(IllegalArgumentException.class, () -> other.encode(payload), "registered both ways");
        return decoded;
    }

    /** The codec must refuse these bytes with the index'th byte replaced by value (index < 0: as they are). */
    private static void rejects(StreamCodec<FriendlyByteBuf, ?> codec, byte[] bytes, int index, int value) {
        // Cloned so the caller's bytes stay intact for further patches.
        byte[] patched = bytes.clone();
        if (index >= 0) patched[index] = (byte) value;
        assertThrows(IllegalArgumentException.class, () -> codec.decode(new FriendlyByteBuf(patched)));
    }

    private static void rejectsWire(StreamCodec<FriendlyByteBuf, ?> codec, Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        writer.accept(buffer);
        // Index -1 decodes the bytes exactly as written.
        rejects(codec, buffer.toByteArray(), -1, 0);
    }

    private static void invalid(Executable construct) {
        assertThrows(IllegalArgumentException.class, construct);
    }

    /**
     * The arguments follow the constructor's order; the wrapper only shortens the many calls.
     */
    private static RadioEmitterControlPayload control(RadioEmitterKind kind, int entity, long pos, long seq, boolean playing,
            String station, String track, long at, long duration, float volume, SharedTrackDescriptor custom) {
        return new RadioEmitterControlPayload(kind, entity, pos, seq, playing, station, track, at, duration, volume, custom);
    }

    private static SpeakerSettingsPayload snapshot(boolean openScreen) {
        // openScreen is the last flag, and a refresh payload refuses a snapshot with it set.
        return new SpeakerSettingsPayload(-77L, 3L, "Owner", SETTINGS, SpeakerVisualState.PLAYING, true, true, false, openScreen);
    }

    @Test
    void emitterStateCarriesAnchorTimelineAndOptionalTrack() {
        RadioEmitterPlaybackState custom = new RadioEmitterPlaybackState(RadioEmitterAnchor.placedSpeaker(ID, -123456789L), 9L, true,
                "custom", HASH, new SharedPlaybackTimeline(500L, 20L, false, 1000L), 0.5f, 8f, TRACK);
        roundTrip(DOWN, new RadioEmitterStatePayload(custom));
        byte[] stopped = DOWN.encode(new RadioEmitterStatePayload(
                RadioEmitterPlaybackState.stopped(RadioEmitterAnchor.automobile(ID, 7), 1L, 2L)));
        // The emitter kind is the first byte, a one-byte varint ordinal; values().length is one
        // past the last kind.
        rejects(RadioEmitterStatePayload.CODEC, stopped, 0, RadioEmitterKind.values().length);
        // A negative kind ordinal on its own must also fail.
        rejectsWire(RadioEmitterStatePayload.CODEC, out -> out.writeVarInt(-1));
        rejectsWire(RadioEmitterStatePayload.CODEC, out -> out.writeVarInt(RadioEmitterKind.PLACED_SPEAKER.ordinal())
                .writeUUID(ID).writeInt(5).writeLong(0L));
        // A null state throws NullPointerException rather than IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new RadioEmitterStatePayload(null));

        // A descriptor whose format ordinal is one past the last.
        FriendlyByteBuf descriptor = new FriendlyByteBuf().writeUtf(HASH, 64).writeVarLong(1L).writeVarInt(SharedAudioFormat.values().length);
        invalid(() -> AutoradioPacketCodecs.readDescriptor(descriptor));
        // 65 characters are refused even when the writer allows 65, and a non-hex g is refused at
        // 64.
        invalid(() -> AutoradioPacketCodecs.readHash(new FriendlyByteBuf().writeUtf("a".repeat(65), 65)));
        invalid(() -> AutoradioPacketCodecs.readHash(new FriendlyByteBuf().writeUtf("g" + HASH.substring(1), 64)));
        invalid(() -> AutoradioPacketCodecs.requireHash(null));
    }

    @Test
    void controlRequestRules() {
        RadioEmitterControlPayload play = control(PLACED_SPEAKER, -1, -99L, 7L, true, " custom ",
                HASH.toUpperCase(), 250L, 1000L, 1f, TRACK);
        // The station id is trimmed on construction.
        assertEquals("custom", play.stationId());
        roundTrip(UP, play);
        byte[] bytes = UP.encode(play);
        rejects(RadioEmitterControlPayload.CODEC, bytes, 0, RadioEmitterKind.values().length);
        String longest = "s".repeat(96);
        // 96 characters plus trailing spaces pass, so trimming comes before the 96 limit; 97 fail
        // further down.
        assertDoesNotThrow(() -> control(HELD_SPEAKER, 0, 0L, 0L, true, longest + "  ", "t", 0L, 0L, 0f, null));

        // A placed speaker with an entity id other than -1, an automobile with -1, and a held
        // speaker with a block position are all refused.
        invalid(() -> control(PLACED_SPEAKER, 3, 0L, 0L, false, "", "", 0L, 0L, 0f, null));
        invalid(() -> control(AUTOMOBILE, -1, 0L, 0L, false, "", "", 0L, 0L, 0f, null));
        invalid(() -> control(HELD_SPEAKER, 1, 5L, 0L, false, "", "", 0L, 0L, 0f, null));
        // A negative sequence or start position is refused, as is a duration of 3,600,001 ms, one
        // over an hour.
        invalid(() -> control(AUTOMOBILE, 1, 0L, -1L, false, "", "", 0L, 0L, 0f, null));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "", "", -1L, 0L, 0f, null));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "", "", 0L, 3_600_001L, 0f, null));
        // Volume must be a number no greater than 1.
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "", "", 0L, 0L, Float.NaN, null));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "", "", 0L, 0L, 1.01f, null));
        // A play needs a non-blank track, and a stop must carry an empty station and no custom
        // track.
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, true, "jazz", " ", 0L, 0L, 0f, null));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "jazz", "", 0L, 0L, 0f, null));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, false, "", "", 0L, 1000L, 0f, TRACK));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, true, longest + "x", "t", 0L, 0L, 0f, null));
        // A custom track must match its descriptor: another hash, or 999 ms against its 1000 ms,
        // is refused.
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, true, "custom", "cd".repeat(32), 0L, 1000L, 0f, TRACK));
        invalid(() -> control(AUTOMOBILE, 1, 0L, 0L, true, "custom", HASH, 0L, 999L, 0f, TRACK));
    }

    @Test
    void sharedTransferRules() {
        // The uppercase hash comes back lowercased, and a 65-character hash is refused.
        assertEquals(HASH, roundTrip(UP, new SharedTrackDownloadRequestPayload(HASH.toUpperCase())).sha256());
        invalid(() -> new SharedTrackDownloadRequestPayload(HASH + "a"));

        byte[] data = {5, 6, 7};
        int crc = SharedTrackAssembler.crc32c(data);
        SharedTrackChunkPayload chunk = new SharedTrackChunkPayload(ID, HASH, 32768L, data, crc);
        // Changing the source array and the returned bytes leaves the payload at 5, 6, 7, so it
        // copies on the way in and on the way out.
        data[0] = 9;
        chunk.bytes()[1] = 9;
        assertArrayEquals(new byte[] {5, 6, 7}, roundTrip(UP, chunk).bytes());
        byte[] wire = UP.encode(chunk);
        // The checksum int is the last four bytes, so length - 5 is the last data byte; changing 7
        // to 6 breaks the CRC32C.
        rejects(SharedTrackChunkPayload.CODEC, wire, wire.length - 5, 6);
        // 32,769 bytes with a matching checksum are refused on the wire; 32,768 is the largest
        // chunk.
        rejectsWire(SharedTrackChunkPayload.CODEC, out -> out.writeUUID(ID).writeUtf(HASH, 64).writeVarLong(0L)
                .writeByteArray(new byte[32769]).writeInt(SharedTrackAssembler.crc32c(new byte[32769])));
        assertDoesNotThrow(() -> new SharedTrackChunkPayload(ID, HASH, 0L, new byte[32768], SharedTrackAssembler.crc32c(new byte[32768])));
        invalid(() -> new SharedTrackChunkPayload(ID, HASH, 0L, new byte[32769], SharedTrackAssembler.crc32c(new byte[32769])));
        // Empty data, a negative offset, and the CRC of 5, 6, 7 over data that now starts with 9
        // are all refused.
        invalid(() -> new SharedTrackChunkPayload(ID, HASH, 0L, new byte[0], SharedTrackAssembler.crc32c(new byte[0])));
        invalid(() -> new SharedTrackChunkPayload(ID, HASH, -1L, data, SharedTrackAssembler.crc32c(data)));
        invalid(() -> new SharedTrackChunkPayload(ID, HASH, 0L, data, crc));

        long max = SharedTrackUploadRequestPayload.MAXIMUM_TRANSFER_BYTES_PER_SECOND;
        // The fields after the hash are the resume offset, an int from 1 to 32,768, and a rate
        // from that int up to MAXIMUM_TRANSFER_BYTES_PER_SECOND; a rate of 4095 under 4096 fails
        // below.
        roundTrip(DOWN, new SharedTrackUploadRequestPayload(ID, HASH, 70_000L, 32768, 32768L));
        roundTrip(DOWN, new SharedTrackUploadRequestPayload(ID, HASH, 0L, 1, max));
        invalid(() -> new SharedTrackUploadRequestPayload(ID, HASH, -1L, 1, 1L));
        invalid(() -> new SharedTrackUploadRequestPayload(ID, HASH, 0L, 0, 1L));
        invalid(() -> new SharedTrackUploadRequestPayload(ID, HASH, 0L, 32769, max));
        invalid(() -> new SharedTrackUploadRequestPayload(ID, HASH, 0L, 4096, 4095L));
        invalid(() -> new SharedTrackUploadRequestPayload(ID, HASH, 0L, 1, max + 1));
    }

    @Test
    void speakerSettingsPayloadRules() {
        SpeakerSettingsPayload snapshot = snapshot(false);
        roundTrip(DOWN, snapshot);
        byte[] bytes = DOWN.encode(snapshot);
        // Four booleans, one byte each, end the payload, so length - 5 is the visual-state
        // ordinal.
        rejects(SpeakerSettingsPayload.CODEC, bytes, bytes.length - 5, SpeakerVisualState.values().length);
        // The owner name is trimmed and may then have 32 characters; 33 characters or a tab are
        // refused.
        assertEquals("x".repeat(32), new SpeakerSettingsPayload(0L, 0L, " " + "x".repeat(32) + " ", SETTINGS,
                SpeakerVisualState.OFF, false, false, false, false).ownerName());
        invalid(() -> new SpeakerSettingsPayload(0L, -1L, "", SETTINGS, SpeakerVisualState.OFF, true, true, true, false));
        invalid(() -> new SpeakerSettingsPayload(0L, 0L, "x".repeat(33), SETTINGS, SpeakerVisualState.OFF, true, true, true, false));
        invalid(() -> new SpeakerSettingsPayload(0L, 0L, "a\tb", SETTINGS, SpeakerVisualState.OFF, true, true, true, false));
        // This combination of the first three flags is refused.
        invalid(() -> new SpeakerSettingsPayload(0L, 0L, "", SETTINGS, SpeakerVisualState.OFF, true, false, true, false));

        // The most negative position is still valid.
        SpeakerSettingsUpdatePayload update = new SpeakerSettingsUpdatePayload(Long.MIN_VALUE, 0L, SETTINGS);
        roundTrip(UP, update);
        roundTrip(UP, new SpeakerSettingsRequestPayload(Long.MIN_VALUE));
        invalid(() -> new SpeakerSettingsUpdatePayload(0L, -1L, SETTINGS));
        int badAccess = SpeakerAccessMode.values().length;
        int badRedstone = SpeakerRedstoneMode.values().length;
        // Access and redstone ordinals one past the end, or negative, fail decoding, as does a NaN
        // volume.
        for (int[] modes : new int[][] {{badAccess, 0}, {0, badRedstone}, {-1, 0}}) {
            rejectsWire(SpeakerSettingsUpdatePayload.CODEC, out -> out.writeLong(0L).writeVarLong(0L).writeUtf("", 64)
                    .writeFloat(0.5f).writeVarInt(16).writeVarInt(modes[0]).writeVarInt(modes[1]).writeUtf("", 64));
        }
        rejectsWire(SpeakerSettingsUpdatePayload.CODEC, out -> out.writeLong(0L).writeVarLong(0L).writeUtf("", 64)
                .writeFloat(Float.NaN).writeVarInt(16).writeVarInt(0).writeVarInt(0).writeUtf("", 64));

        // A leading space before the dimension is accepted.
        roundTrip(UP, new SpeakerSettingsUpdateV2Payload(" " + DIM, 4L, update));
        roundTrip(DOWN, new SpeakerSettingsRefreshPayload(DIM, Long.MAX_VALUE, snapshot));
        SpeakerSettingsUpdateResultPayload result = new SpeakerSettingsUpdateResultPayload(
                "minecraft:the_nether", 2L, -5L, 0L, Result.UNAVAILABLE);
        // The result ordinal is the last byte.
        byte[] resultBytes = DOWN.encode(roundTrip(DOWN, result));
        rejects(SpeakerSettingsUpdateResultPayload.CODEC, resultBytes, resultBytes.length - 1,
                Result.values().length);
        // A refresh refuses openScreen, a dimension without a namespace, and a zero second
        // argument; the V2 update also refuses a dimension without a namespace.
        invalid(() -> new SpeakerSettingsRefreshPayload(DIM, 1L, snapshot(true)));
        invalid(() -> new SpeakerSettingsRefreshPayload("Overworld", 1L, snapshot));
        invalid(() -> new SpeakerSettingsRefreshPayload(DIM, 0L, snapshot));
        invalid(() -> new SpeakerSettingsUpdateV2Payload("overworld", 1L, update));
        // Result payloads need a positive second argument and a non-negative fourth.
        invalid(() -> new SpeakerSettingsUpdateResultPayload(DIM, 0L, 0L, 0L, Result.APPLIED));
        invalid(() -> new SpeakerSettingsUpdateResultPayload(DIM, 1L, 0L, -1L, Result.APPLIED));
    }
}
