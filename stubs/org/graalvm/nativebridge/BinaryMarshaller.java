// Stand-in for nativebridge's BinaryMarshaller: writes a value to a BinaryOutput and reads it back in another isolate.
package org.graalvm.nativebridge;

public interface BinaryMarshaller<T> {

    T read(Isolate isolate, BinaryInput input);

    void write(BinaryOutput output, T value);

    /** An estimate of the bytes {@link #write} needs; the output grows past it. */
    default int inferSize(T value) {
        return 16;
    }

    /** Applies to an in-out value the update that {@link #writeUpdate} wrote. Plain values have none. */
    default void readUpdate(Isolate isolate, BinaryInput input, T value) {
    }

    /** Writes the update of an in-out value after the call. Plain values have none. */
    default void writeUpdate(BinaryOutput output, T value) {
    }

    default int inferUpdateSize(T value) {
        return 0;
    }
}
