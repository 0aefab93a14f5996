// Stand-in for native-image's StackValue: stack memory exists only in a native image.
package org.graalvm.nativeimage;

public final class StackValue {

    private StackValue() {
    }

    public static <T> T get(int sizeInBytes) {
        throw new UnsupportedOperationException("Stack memory needs a native image.");
    }

    public static <T> T get(int numberOfElements, Class<T> elementType) {
        throw new UnsupportedOperationException("Stack memory needs a native image.");
    }
}
