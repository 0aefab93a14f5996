// Stand-in for nativebridge's BinaryOutput: a growable byte buffer with a fixed big-endian encoding.
package org.graalvm.nativebridge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.graalvm.nativeimage.c.type.CCharPointer;

public abstract class BinaryOutput {

    private byte[] buffer;
    private int position;

    BinaryOutput(byte[] buffer) {
        this.buffer = buffer;
    }

    /** An output for a reply that reuses the buffer of the message that was read. */
    public static BinaryOutput claimBuffer(BinaryInput input) {
        return new ByteArrayBinaryOutput(input.buffer);
    }

    public static ByteArrayBinaryOutput create(byte[] initialBuffer) {
        return new ByteArrayBinaryOutput(initialBuffer);
    }

    /**
     * Always throws in this stub, while nativebridge's BinaryOutput writes into the given native
     * memory.
     */
    public static CCharPointerBinaryOutput create(CCharPointer address, int size, boolean dynamicallyAllocated) {
        throw new UnsupportedOperationException("Writing native memory needs a native image.");
    }

    public final void writeByte(int value) {
        if (position == buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(16, buffer.length * 2));
        }
        buffer[position++] = (byte) value;
    }

    public final void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
    }

    public final void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    /** Writes a string, or null. */
    public final void writeString(String value) {
        if (value == null) {
            writeInt(-1);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }

    public final void write(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            writeByte(b[off + i]);
        }
    }

    public final void write(char[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            writeByte(b[off + i] >>> 8);
            writeByte(b[off + i]);
        }
    }

    public final int getPosition() {
        return position;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final byte[] toByteArray() {
        return Arrays.copyOf(buffer, position);
    }

    public static final class ByteArrayBinaryOutput extends BinaryOutput {

        private ByteArrayBinaryOutput(byte[] initialBuffer) {
            super(initialBuffer);
        }

        public static ByteArrayBinaryOutput create(int sizeEstimate) {
            return new ByteArrayBinaryOutput(new byte[Math.max(0, sizeEstimate)]);
        }

        /** The backing array, holding {@link #getPosition()} written bytes. */
        public byte[] getArray() {
            return getBuffer();
        }
    }

    public static final class CCharPointerBinaryOutput extends BinaryOutput implements AutoCloseable {

        private CCharPointerBinaryOutput() {
            super(new byte[0]);
        }

        /**
         * Throws here, unlike nativebridge, which allocates native memory of the given size.
         */
        public static CCharPointerBinaryOutput create(int size) {
            throw new UnsupportedOperationException("Writing native memory needs a native image.");
        }

        public CCharPointer getAddress() {
            throw new UnsupportedOperationException("Native memory needs a native image.");
        }

        /**
         * Does nothing in this stub, whereas nativebridge frees the native memory the output
         * allocated.
         */
        @Override
        public void close() {
        }
    }
}
