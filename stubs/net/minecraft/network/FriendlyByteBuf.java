// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the game's wire encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer that reads the given bytes. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("read past the end of the buffer");
        }
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) {
            writeByte(b);
        }
        return this;
    }

    public byte[] readBytes(int length) {
        if (length < 0 || length > readableBytes()) {
            throw new IndexOutOfBoundsException("need " + length + " bytes, have " + readableBytes());
        }
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too long");
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0L;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarLong too long");
    }

    public FriendlyByteBuf writeInt(int value) {
        return writeByte(value >>> 24).writeByte(value >>> 16).writeByte(value >>> 8).writeByte(value);
    }

    public int readInt() {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeLong(long value) {
        return writeInt((int) (value >>> 32)).writeInt((int) value);
    }

    public long readLong() {
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        return writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /** Throws when the string has more than maxLength UTF-16 chars. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("string too long (" + value.length() + " > " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return writeVarInt(bytes.length).writeBytes(bytes);
    }

    /** Rejects a string longer than maxLength UTF-16 chars (or its encoding's byte bound). */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        // A too-long string throws IllegalArgumentException here, whereas the game's buffer throws
        // Netty's DecoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalArgumentException("encoded string too long (" + length + " bytes, max " + maxLength + ")");
        }
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("string too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        return writeVarInt(bytes.length).writeBytes(bytes);
    }

    /** Rejects an array longer than maxLength. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("byte array too long (" + length + " > " + maxLength + ")");
        }
        return readBytes(length);
    }

    /** The host's own tag encoding: entries with a type byte (0 ends the tag). */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        for (Map.Entry<String, Object> entry : tag.entries().entrySet()) {
            Object value = entry.getValue();
            // The game's NBT uses type ids 3 for int, 4 for long, 5 for float, 8 for string and 10
            // for compound, and writes names with a 2-byte length in modified UTF-8; the kinds 1
            // to 5 and the VarInt-prefixed UTF-8 names here do not match those bytes.
            int kind = value instanceof Integer ? 1 : value instanceof Long ? 2 : value instanceof Float ? 3
                    : value instanceof String ? 4 : 5;
            writeByte(kind).writeUtf(entry.getKey(), 32767);
            switch (value) {
                case Integer i -> writeInt(i);
                case Long l -> writeLong(l);
                case Float f -> writeFloat(f);
                case String s -> writeUtf(s, 32767);
                default -> writeNbt((CompoundTag) value);
            }
        }
        return writeByte(0);
    }

    public CompoundTag readNbt() {
        CompoundTag tag = new CompoundTag();
        for (int kind = readByte(); kind != 0; kind = readByte()) {
            String key = readUtf(32767);
            switch (kind) {
                case 1 -> tag.putInt(key, readInt());
                case 2 -> tag.putLong(key, readLong());
                case 3 -> tag.putFloat(key, readFloat());
                case 4 -> tag.putString(key, readUtf(32767));
                case 5 -> tag.put(key, readNbt());
                default -> throw new IllegalArgumentException("unknown tag kind " + kind);
            }
        }
        return tag;
    }
}
