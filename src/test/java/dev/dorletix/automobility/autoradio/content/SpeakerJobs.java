package dev.dorletix.automobility.autoradio.content;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorletix.automobility.autoradio.BarePlayer;
import dev.dorletix.automobility.autoradio.GameHarness;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** What the speaker job tests share: custom tracks, the comparator, and a second player on a bare connection. */
final class SpeakerJobs {
    static final String SPEAKER = "hold automobility_autoradio:red_bluetooth_speaker";

    private SpeakerJobs() {}

    static void addCustomTracks(Path gameDir) throws IOException {
        Path custom = Files.createDirectories(gameDir.resolve("config/automobility_autoradio/custom"));
        for (String file : new String[] {"Test Artist - Tone.wav", "Test Artist - Chime.ogg"}) {
            Files.copy(Path.of("src/test/resources/audio", file), custom.resolve(file));
        }
    }

    /** Each expected line is among the printed ones. */
    static void assertShows(List<String> printed, String... expected) {
        for (String line : expected) {
            assertTrue(printed.contains(line), () -> line + " not in:\n" + GameHarness.joined(printed));
        }
    }

    static BluetoothSpeakerBlockEntity speaker(GameHarness game, BlockPos pos) {
        return (BluetoothSpeakerBlockEntity) game.server.overworld().getBlockEntity(pos);
    }

    /** What a comparator behind the speaker reads. */
    static int comparator(GameHarness game, BlockPos pos) {
        ServerLevel level = game.server.overworld();
        BlockState state = level.getBlockState(pos);
        BluetoothSpeakerBlock block = (BluetoothSpeakerBlock) state.getBlock();
        return block.hasAnalogOutputSignal(state) ? block.getAnalogOutputSignal(state, level, pos) : -1;
    }

    /** The block as this client's world shows it. */
    static String seen(GameHarness game, BlockPos pos) {
        return game.client.level.getBlockState(pos).toString();
    }

    /** A second player: joins with no mod receivers and types world lines. */
    static BarePlayer join(GameHarness game, String name) throws IOException {
        BarePlayer other = new BarePlayer(game.server.getPort(), name, List.of());
        game.ticks(2);
        return other;
    }

    static void act(GameHarness game, BarePlayer player, String... lines) {
        for (String line : lines) {
            player.act(line);
            game.ticks(1);
        }
    }

    /** The owner switches access on the server, as the owner's own Apply does. */
    static void setAccess(GameHarness game, String owner, BlockPos pos, SpeakerAccessMode mode) {
        ServerPlayer player = game.server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getScoreboardName().equals(owner)).findFirst().orElseThrow();
        BluetoothSpeakerBlockEntity speaker = speaker(game, pos);
        SpeakerSettings s = speaker.settings();
        if (!speaker.applySettings(player, speaker.revision(), new SpeakerSettings(
                s.displayName(), s.volume(), s.audibleRadiusBlocks(), mode, s.redstoneMode(), s.stationId()))) {
            throw new IllegalStateException(owner + " may not change " + pos);
        }
        game.ticks(1);
    }
}
