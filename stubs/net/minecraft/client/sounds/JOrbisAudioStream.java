// Stand-in for the game's Ogg Vorbis decoder: decodes with the jorbis library into 16-bit signed
// little-endian PCM.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private static final int READ_CHUNK = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    // Decoded PCM not yet handed out; pendingStart is where the unread part begins.
    private byte[] pending = new byte[0];
    private int pendingStart;
    private boolean ended;
    private long samplesOut;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = Objects.requireNonNull(input, "input");
        sync.init();
        info.init();
        comment.init();
        if (!readPage()) {
            throw new IOException("not an Ogg stream");
        }
        stream.init(page.serialno());
        stream.pagein(page);
        // A Vorbis stream opens with three header packets: identification, comment, codebooks.
        for (int header = 0; header < 3; header++) {
            if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("not an Ogg Vorbis stream");
            }
        }
        if (info.channels <= 0 || info.rate <= 0) {
            throw new IOException("Ogg Vorbis stream without channels or rate");
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        int frameSize = format.getFrameSize();
        // Each read hands out at most size bytes, cut down to whole frames but never below one
        // frame, and keeps any surplus decoded PCM in pending for the next call; with 4-byte
        // stereo 16-bit frames, size 4099 asks for 4096 and size 2 for 4. The game's decoder
        // instead keeps decoding chunks until it holds at least size bytes and may return more.
        int wanted = Math.max(frameSize, size - size % frameSize);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        while (pending.length - pendingStart < wanted && !ended) {
            decoded.reset();
            decodePacket(decoded);
            if (decoded.size() > 0) {
                byte[] more = decoded.toByteArray();
                byte[] joined = new byte[pending.length - pendingStart + more.length];
                System.arraycopy(pending, pendingStart, joined, 0, pending.length - pendingStart);
                System.arraycopy(more, 0, joined, pending.length - pendingStart, more.length);
                pending = joined;
                pendingStart = 0;
            }
        }
        int amount = Math.min(wanted, pending.length - pendingStart);
        ByteBuffer output = ByteBuffer.allocate(amount).order(ByteOrder.LITTLE_ENDIAN);
        output.put(pending, pendingStart, amount).flip();
        pendingStart += amount;
        return output;
    }

    @Override
    public void close() throws IOException {
        ended = true;
        input.close();
    }

    /** Decodes the next packet into PCM, or marks the end when none is left. */
    private void decodePacket(ByteArrayOutputStream out) throws IOException {
        if (!nextPacket()) {
            ended = true;
            return;
        }
        if (block.synthesis(packet) == 0) {
            dsp.synthesis_blockin(block);
        }
        float[][][] pcmHolder = new float[1][][];
        int[] offsets = new int[info.channels];
        int samples;
        int before = out.size();
        while ((samples = dsp.synthesis_pcmout(pcmHolder, offsets)) > 0) {
            float[][] pcm = pcmHolder[0];
            for (int sample = 0; sample < samples; sample++) {
                for (int channel = 0; channel < info.channels; channel++) {
                    int value = Math.round(pcm[channel][offsets[channel] + sample] * 32767F);
                    value = Math.clamp(value, -32768, 32767);
                    out.write(value & 0xFF);
                    out.write((value >> 8) & 0xFF);
                }
            }
            dsp.synthesis_read(samples);
            samplesOut += samples;
        }
        // The last packet's granule position is the stream's true length: drop the padding past it.
        if (packet.e_o_s != 0 && packet.granulepos >= 0 && samplesOut > packet.granulepos) {
            long excess = Math.min(samplesOut - packet.granulepos, (out.size() - before) / format.getFrameSize());
            byte[] kept = out.toByteArray();
            out.reset();
            out.write(kept, 0, kept.length - (int) excess * format.getFrameSize());
            samplesOut -= excess;
        }
    }

    private boolean nextPacket() throws IOException {
        while (true) {
            int result = stream.packetout(packet);
            if (result == 1) {
                return true;
            }
            // -1 is a gap in the data: skip it and keep going.
            if (result == 0) {
                if (!readPage()) {
                    return false;
                }
                stream.pagein(page);
            }
        }
    }

    private boolean readPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result == 1) {
                return true;
            }
            if (result == 0) {
                int index = sync.buffer(READ_CHUNK);
                int read = input.read(sync.data, index, READ_CHUNK);
                if (read <= 0) {
                    return false;
                }
                sync.wrote(read);
            }
        }
    }
}
