/*
 * Wraps a netty ByteBuf instead of extending it as the game's PacketByteBuf does, so only the
 * reads and writes below can be called on it.
 */
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's PacketByteBuf: netty does the byte work; strings are a VarInt byte
 * length then UTF-8, refused past their max length as the game refuses them.
 */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public String method_10800(int maxLength) {
        int byteLength = readVarInt();
        // These checks throw IllegalStateException, where the game's PacketByteBuf throws netty's
        // DecoderException.
        if (byteLength > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        if (byteLength < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (byteLength > buf.readableBytes()) throw new IndexOutOfBoundsException("String of " + byteLength + " bytes, " + buf.readableBytes() + " readable");
        String string = buf.readCharSequence(byteLength, StandardCharsets.UTF_8).toString();
        if (string.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        return string;
    }

    public class_2540 method_10788(String string, int maxLength) {
        // Both length checks throw IllegalStateException here; the game's PacketByteBuf throws
        // netty's EncoderException.
        if (string.length() > maxLength) throw new IllegalStateException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    private int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public int readInt() {
        return buf.readInt();
    }

    public long readLong() {
        return buf.readLong();
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public double readDouble() {
        return buf.readDouble();
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    public class_2540 writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    public class_2540 writeLong(long value) {
        buf.writeLong(value);
        return this;
    }

    public class_2540 writeFloat(float value) {
        buf.writeFloat(value);
        return this;
    }

    public class_2540 writeDouble(double value) {
        buf.writeDouble(value);
        return this;
    }

    public class_2540 writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }
}
