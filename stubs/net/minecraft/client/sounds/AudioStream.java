// Stand-in for the game's AudioStream: PCM pulled in buffers, empty at the end.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends AutoCloseable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of whole frames; an empty buffer marks the end of the stream. */
    ByteBuffer read(int size) throws IOException;

    @Override
    void close() throws IOException;
}
