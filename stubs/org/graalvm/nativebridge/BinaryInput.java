// Stand-in for nativebridge's BinaryInput: reads the fixed big-endian encoding that BinaryOutput writes.
package org.graalvm.nativebridge;

import java.nio.charset.StandardCharsets;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class BinaryInput {

    final byte[] buffer;
    private int position;

    private BinaryInput(byte[] buffer) {
        this.buffer = buffer;
    }

    public static BinaryInput create(byte[] buffer) {
        return new BinaryInput(buffer);
    }

    /**
     * Always throws in this stub, while nativebridge's BinaryInput reads the given native memory.
     */
    public static BinaryInput create(CCharPointer address, int length) {
        throw new UnsupportedOperationException("Reading native memory needs a native image.");
    }

    public byte readByte() {
        return buffer[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public int readInt() {
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | (readByte() & 0xff);
    }

    public long readLong() {
        return (long) readInt() << 32 | (readInt() & 0xffffffffL);
    }

    /** Reads a string written by {@link BinaryOutput#writeString(String)}; may be null. */
    public String readString() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        String result = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return result;
    }

    public void read(byte[] b, int off, int len) {
        System.arraycopy(buffer, position, b, off, len);
        position += len;
    }

    public void read(char[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (char) ((readByte() & 0xff) << 8 | (readByte() & 0xff));
        }
    }
}
