// Stand-in for native-image's UnmanagedMemory: native memory exists only in a native image.
package org.graalvm.nativeimage;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class UnmanagedMemory {

    private UnmanagedMemory() {
    }

    public static <T> T malloc(int size) {
        throw new UnsupportedOperationException("Native memory needs a native image.");
    }

    public static void free(CCharPointer pointer) {
        throw new UnsupportedOperationException("Native memory needs a native image.");
    }
}
