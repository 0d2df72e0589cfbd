// Stand-in for Minecraft's FriendlyByteBuf (see README): a growing byte buffer; strings are written as their
// UTF-8 length, then their bytes.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        ByteBuffer.wrap(bytes, writerIndex, 4).putInt(value);
        writerIndex += 4;
        return this;
    }

    public int readInt() {
        check(4);
        int value = ByteBuffer.wrap(bytes, readerIndex, 4).getInt();
        readerIndex += 4;
        return value;
    }

    /**
     * The length goes first as a fixed four-byte int, unlike Minecraft's buffer, which writes it
     * as a VarInt and rejects strings over a maximum length; readUtf here has no such limit
     * either.
     */
    public FriendlyByteBuf writeUtf(String text) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        writeInt(utf.length);
        ensure(utf.length);
        System.arraycopy(utf, 0, bytes, writerIndex, utf.length);
        writerIndex += utf.length;
        return this;
    }

    public String readUtf() {
        int length = readInt();
        check(length);
        String text = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return text;
    }

    private void ensure(int count) {
        if (writerIndex + count > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
    }

    private void check(int count) {
        if (count < 0 || readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("Reading " + count + " bytes at " + readerIndex + " of " + writerIndex);
        }
    }
}
