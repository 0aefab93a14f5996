// Stand-in for native-image's CurrentIsolate: the current native isolate exists only in a native image.
package org.graalvm.nativeimage;

public final class CurrentIsolate {

    private CurrentIsolate() {
    }

    public static Isolate getIsolate() {
        throw new UnsupportedOperationException("The current isolate needs a native image.");
    }
}
